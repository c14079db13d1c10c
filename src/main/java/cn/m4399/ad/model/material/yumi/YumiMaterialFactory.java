/*
 * Maps an ad JSON object to a material by its integer format_type: codes 2 and 3 build
 * AdYumiImage, 4 builds AdYumiVideo and 1 builds a plain TextMaterial.
 */
package cn.m4399.ad.model.material.yumi;

import cn.m4399.ad.model.material.AdMaterial;
import cn.m4399.ad.model.material.TextMaterial;

import org.json.JSONObject;

/**
 * 创建广告素材工厂
 *
 */
public class YumiMaterialFactory {

    public AdMaterial createMaterial(JSONObject ob) {
        switch (ob.optInt("format_type")) {
            case 2:
                return new AdYumiImage(ob);
            case 1:
                return new TextMaterial(ob);
            case 4:
                return new AdYumiVideo(ob);
            case 3:
                return new AdYumiImage(ob);
            // Anything else returns null, including a missing key, which optInt reads as 0.
            default:
                return null;
        }
    }
}

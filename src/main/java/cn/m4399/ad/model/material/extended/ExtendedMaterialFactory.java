/*
 * Maps an ad JSON object to a material by its integer format_type and passes the whole object to
 * the chosen constructor; this mapping also accepts code 3.
 */
package cn.m4399.ad.model.material.extended;

import cn.m4399.ad.model.material.AdMaterial;
import cn.m4399.ad.model.material.ImageMaterial;
import cn.m4399.ad.model.material.TextMaterial;
import cn.m4399.ad.model.material.VideoMaterial;

import org.json.JSONObject;

/**
 * 创建广告素材工厂
 *
 */
public class ExtendedMaterialFactory {

    public AdMaterial createMaterial(JSONObject ob) {
        switch (ob.optInt("format_type")) {
            case 2:
                return new ImageMaterial(ob);
            case 1:
                return new TextMaterial(ob);
            case 4:
                return new VideoMaterial(ob);
            // Code 3 builds the same image material as code 2.
            case 3:
                return new ImageMaterial(ob);
            // A missing or non-numeric format_type reads as 0 and returns null, as does any code
            // outside 1 to 4.
            default:
                return null;
        }
    }
}

/*
 * Image material built from a JSON payload, with no behavior beyond ImageMaterial.
 */
package cn.m4399.ad.model.material.yumi;

import cn.m4399.ad.model.material.ImageMaterial;

import org.json.JSONObject;

public class AdYumiImage extends ImageMaterial {
    public AdYumiImage(JSONObject payload) {
        super(payload);
    }
}

/*
 * Picks a material factory by the response's numeric source field and lets it build the
 * AdMaterial.
 */
package cn.m4399.ad.model;

import cn.m4399.ad.model.material.AdMaterial;
import cn.m4399.ad.model.material.basic.BasicMaterialFactory;
import cn.m4399.ad.model.material.extended.ExtendedMaterialFactory;
import cn.m4399.ad.model.material.standard.StandardMaterialFactory;
import cn.m4399.ad.model.material.yumi.YumiMaterialFactory;

import org.json.JSONObject;

public class MaterialParser {
    public AdMaterial parseMaterial(JSONObject response) {
        // A missing source defaults to -1 and, like any unlisted value, gives null instead of an
        // exception. Sources 1 to 3 all share one factory.
        switch (response.optInt("source", -1)) {
            case 0:
                return new BasicMaterialFactory().createMaterial(response);
            case 1:
            case 2:
            case 3:
                return new YumiMaterialFactory().createMaterial(response);
            case 4:
                return new ExtendedMaterialFactory().createMaterial(response);
            case 5:
                return new StandardMaterialFactory().createMaterial(response);
            default:
                return  null;
        }
    }
}

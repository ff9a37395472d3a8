/*
 * Holds six optional Moat targeting strings, one serializable object per campaign. Each field
 * starts as an empty string, and each setter stores the trimmed value only when
 * ValidationUtils.isNonEmpty accepts the input, so a rejected value leaves the old one in place. A
 * field that has been set cannot be cleared back to empty through its setter.
 */
package app.ads.moat;

import app.util.ValidationUtils;

import java.io.Serializable;

public class MoatAdParams implements Serializable{

    /**
     * Fixed serialization version; changing it makes instances serialized under the old value fail
     * to deserialize.
     */
    public static final long serialVersionUID = 7L;
    /**
     * Public and defaulting to empty strings, so getters return null only if a field is assigned
     * null directly rather than through its setter.
     */
    public String level1 = "", level2 = "", level3 = "", level4 = "";
    public String slicer1 = "", slicer2 = "";

    public String getLevel4() {
        return level4;
    }

    /**
     * The check runs before trim, and the same pattern repeats in every setter below.
     */
    public void setLevel4(String level4) {
        if (ValidationUtils.isNonEmpty(level4)) {
            this.level4 = level4.trim();
        }
    }

    public String getLevel3() {
        return level3;
    }

    public void setLevel3(String level3) {
        if (ValidationUtils.isNonEmpty(level3)) {
            this.level3 = level3.trim();
        }
    }

    public String getSlicer2() {
        return slicer2;
    }

    public void setSlicer2(String slicer2) {
        if (ValidationUtils.isNonEmpty(slicer2)) {
            this.slicer2 = slicer2.trim();
        }
    }

    public String getLevel1() {
        return level1;
    }

    public void setLevel1(String level1) {
        if (ValidationUtils.isNonEmpty(level1)) {
            this.level1 = level1.trim();
        }
    }

    public String getSlicer1() {
        return slicer1;
    }

    public void setSlicer1(String slicer1) {
        if (ValidationUtils.isNonEmpty(slicer1)) {
            this.slicer1 = slicer1.trim();
        }
    }

    public String getLevel2() {
        return level2;
    }

    public void setLevel2(String level2) {
        if (ValidationUtils.isNonEmpty(level2)) {
            this.level2 = level2.trim();
        }
    }
}

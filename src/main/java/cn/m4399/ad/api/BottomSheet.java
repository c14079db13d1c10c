/*
 * Holds a brand drawable and two length-capped texts for a canvas ad; only the nested Builder sets
 * them, writing into a single instance that build returns.
 */
package cn.m4399.ad.api;

import android.graphics.drawable.Drawable;

/**
 * Brand image and texts shown with a canvas ad.
 */
public final class BottomSheet {
  /**
   * The brand drawable.
   */
  private Drawable brandDrawable;
  /**
   * Notes truncated to at most 15 characters.
   */
  private String primaryText;
  /**
   * Notes truncated to at most 20 characters.
   */
  private String secondaryText;

  public Drawable getBrandDrawable() {
    return brandDrawable;
  }

  public String getPrimaryText() {
    return primaryText;
  }

  public String getSecondaryText() {
    return secondaryText;
  }

  @Override
  public String toString() {
    return "BottomSheet{" + ", mPrimaryText='" + primaryText + '\'' + ", mSecondaryText='"
        + secondaryText + '\'' + '}';
  }

  public static class Builder {
    private final BottomSheet sheet;

    /**
     * The sheet is created once per builder and build returns this same object, so setters called
     * after build still change the sheet already handed out.
     */
    public Builder() {
      sheet = new BottomSheet();
    }

    public Builder setBrandDrawable(Drawable drawable) {
      sheet.brandDrawable = drawable;
      return this;
    }

    public Builder setPrimaryText(String primaryText) {
      // A null text is ignored and keeps any earlier value; a longer one is cut, e.g. an
      // 18-character text keeps its first 15 characters.
      if (primaryText != null) {
        sheet.primaryText = primaryText.length() > 15 ?
            primaryText.substring(0, 15) : primaryText;
      }
      return this;
    }

    public Builder setSecondaryText(String secondaryText) {
      if (secondaryText != null) {
        sheet.secondaryText = secondaryText.length() > 20 ?
            secondaryText.substring(0, 20) : secondaryText;
      }
      return this;
    }

    public BottomSheet build() {
      return this.sheet;
    }
  }
}

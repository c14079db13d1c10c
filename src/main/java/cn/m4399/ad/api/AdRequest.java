package cn.m4399.ad.api;

import cn.m4399.ad.model.AdRequestBuilder;
import cn.m4399.ad.view.AdLayoutCalculator;

import java.util.Set;

/**
 * Ad request, holds the user's birthday, gender, keywords and id.
 */
public final class AdRequest {
  private final AdRequestBuilder model;

  /**
   * The request keeps the builder's model itself, so Builder setters called after build still
   * change this request.
   */
  private AdRequest(Builder builder) {
    model = builder.model;
  }

  /**
   * Writes the slot into the shared model and returns that same object. Reusing one request for
   * another unit id overwrites the earlier slot.
   */
  public AdRequestBuilder transform(String adUnitId, AdLayoutCalculator layoutCalculator, int type) {
    model.setAdSlot(adUnitId, layoutCalculator, type);
    return model;
  }

  public final class Gender {
    public static final int Female = 0;
    public static final int Male = 1;
    public static final int Other = 2;
    public static final int Unknown = 3;
  }

  /**
   * Ad request builder.
   */
  public static class Builder {
    /**
     * One model per Builder; every setter writes straight into it.
     */
    final AdRequestBuilder model = new AdRequestBuilder();

    /**
     * Sets the user's birthday year.
     *
     * @param year the user birthday year.
     *
     * @return the ad request builder.
     */
    public Builder setBirthday(int year) {
      model.setYearOfBirth(year);
      return this;
    }

    /**
     * Sets the user's gender index, valid values are: {@link Gender#Male} (1) the user is male;
     * {@link Gender#Female} (0) the user is female; {@link Gender#Other} (2);
     * {@link Gender#Unknown} (3) the gender of user is unspecified.
     *
     * @param gender <ul> <li>{@link Gender#Male}</li> <li>{@link Gender#Female}</li> <li>{@link
     *               Gender#Other}</li> </ul>
     *
     * @return the ad request builder.
     */
    public Builder setGender(int gender) {
      // Passed through unchecked; values outside 0..3 are not rejected here.
      model.setGender(gender);
      return this;
    }

    /**
     * Sets the keywords describe characteristics of the application getting ads. For example:
     * mobile gaming.
     *
     * @param keywords What keywords.
     *
     * @return the ad request builder.
     */
    public Builder setKeyWords(Set<String> keywords) {
      model.setKeywords(keywords);
      return this;
    }

    /**
     * Sets the user's Id in your app.
     *
     * @param userId the user's Id in your app.
     *
     * @return the ad request builder.
     */
    public Builder setUserId(String userId) {
      model.setUserId(userId);
      return this;
    }

    /**
     * Creates an ad request with the specified attributes.
     *
     * @return created ad request.
     */
    public AdRequest build() {
      return new AdRequest(this);
    }
  }
}

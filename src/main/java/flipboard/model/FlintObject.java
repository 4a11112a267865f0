package flipboard.model;

import java.util.List;

/**
 * The ad server's answer: the ads to show.
 */
public class FlintObject {
    public List<Ad> ads;
    public Ad ad;
    public Object mraidAdItemView;

    public List<Ad> getAds() { return ads; }
    public Ad getAd() { return ad; }
    public Object getMraidAdItemView() { return mraidAdItemView; }
}

/*
 * Holds one purchasable plan for display: title, description, offer label, a purchased flag, the
 * billing library's SKU details and a sort position. Only title and description come through the
 * constructor; everything else is filled by setters afterwards, and skuDetails stays null until
 * setSkuDetails is called.
 */
package net.syverio.app.model;

import com.android.billingclient.api.SkuDetails;

public class PlanItem {

    private int _id;
    private String title;
    private String desc;
    private String offer;
    private Boolean buyed;
    private SkuDetails skuDetails;
    private int showOrder;

    public PlanItem(String title,String desc) {
        // Defaults are id -1, empty offer, order 0 and not bought; title and desc are blanked
        // first but then overwritten by the arguments, so a null argument is stored as null.
        this._id = -1;
        this.title = "";
        this.desc="";
        this.offer="";
        this.showOrder=0;
        this.buyed=false;
        this.title = title;
        this.desc=desc;
    }

    public Boolean getBuyed() {
        return buyed;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * The offer text lives in the field named offer but is read and written through the OfferTitle
     * accessors.
     */
    public String getOfferTitle() {
        return offer;
    }


    public int getShowOrder() {
        return showOrder;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public String getTitle() {
        return this.title;
    }


    public int get_id() {
        return _id;
    }

    public void setBuyed(Boolean buyed) {
        this.buyed = buyed;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setOfferTitle(String offerTitle) {
        this.offer = offerTitle;
    }


    public void setShowOrder(int showOrder) {
        this.showOrder = showOrder;
    }

    public void setSkuDetails(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void set_id(int _id) {
        this._id = _id;
    }
}

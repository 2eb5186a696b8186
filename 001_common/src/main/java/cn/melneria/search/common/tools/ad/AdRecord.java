/*
 * Mutable bean for one ad entry: the app and key it is filed under, a mapped document id, a mapped
 * query string, the target URL, a weight and a description. Accessors only read and write fields,
 * with no validation or defaults, and toString prints every field.
 */
package cn.melneria.search.common.tools.ad;

/**
 * 广告实体
 */
public class AdRecord {
    private String app;
    private String key;
    private String mappedDocId;
    private String mapQueryString;
    private String targetUrl;
    /**
     * Boxed Float, so it stays null until set, and callers that unbox it must check for null
     * first.
     */
    private Float weight;
    private String adDesc;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMappedDocId() {
        return mappedDocId;
    }

    public void setMappedDocId(String mappedDocId) {
        this.mappedDocId = mappedDocId;
    }

    public String getMapQueryString() {
        return mapQueryString;
    }

    public void setMapQueryString(String mapQueryString) {
        this.mapQueryString = mapQueryString;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public Float getWeight() {
        return weight;
    }

    public void setWeight(Float weight) {
        this.weight = weight;
    }

    public String getAdDesc() {
        return adDesc;
    }

    public void setAdDesc(String adDesc) {
        this.adDesc = adDesc;
    }

    @Override
    public String toString() {
        // Fields print in declaration order, and unset ones appear as the text "null".
        return "AdRecord [app=" + app + ", key=" + key + ", mappedDocId=" + mappedDocId + ", mapQueryString=" + mapQueryString + ", targetUrl=" + targetUrl + ", weight=" + weight
                + ", adDesc=" + adDesc + "]";
    }
}

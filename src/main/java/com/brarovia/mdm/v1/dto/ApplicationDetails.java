package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * All fifteen elements are optional, so any subset may appear and every getter can return null. No
 * field is validated or defaulted. The xsi and xsd prefixes and the unprefixed default namespace
 * are declared on the root element.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "applicationDetails")
public class ApplicationDetails {

    @Element (required = false)
    protected String appType;
    @Element (required = false)
    protected String applicationId;
    // artworkUrl is stored as given, and nothing here checks that it is a well-formed URL.
    @Element (required = false)
    protected String artworkUrl;
    @Element (required = false)
    protected String authorId;
    @Element (required = false)
    protected String authorName;
    @Element (required = false)
    protected String category;
    // contentAdvisoryCountry and contentAdvisoryRating are independent optional elements, so one
    // can be set without the other.
    @Element (required = false)
    protected String contentAdvisoryCountry;
    @Element (required = false)
    protected String contentAdvisoryRating;
    // currency is a separate free-form string that nothing here ties to price, so either may be
    // present without the other.
    @Element (required = false)
    protected String currency;
    @Element (required = false)
    protected String notes;
    // price is a boxed Float, so an absent element stays null rather than 0. Unboxing it without a
    // null check throws NullPointerException.
    @Element (required = false)
    protected Float price;
    // releaseDate is kept as text and never parsed here, so its format is whatever the sender
    // wrote.
    @Element (required = false)
    protected String releaseDate;
    // The element name comes from the field name screenshotsUrls. Renaming the field renames the
    // element and breaks existing documents.
    @Element (required = false)
    protected Screenshots screenshotsUrls;
    @Element (required = false)
    protected String sellerName;
    // supportedDevices is a nested StringList element, not an inline list. When it is absent the
    // getter returns null rather than an empty list, unlike the list containers in this package.
    @Element (required = false)
    protected StringList supportedDevices;

    /**
     * Gets the value of the appType property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getAppType() {
        return appType;
    }

    /**
     * Gets the value of the applicationId property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getApplicationId() {
        return applicationId;
    }

    /**
     * Gets the value of the artworkUrl property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getArtworkUrl() {
        return artworkUrl;
    }

    /**
     * Gets the value of the authorId property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getAuthorId() {
        return authorId;
    }

    /**
     * Gets the value of the authorName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getAuthorName() {
        return authorName;
    }

    /**
     * Gets the value of the category property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getCategory() {
        return category;
    }

    /**
     * Gets the value of the contentAdvisoryCountry property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getContentAdvisoryCountry() {
        return contentAdvisoryCountry;
    }

    /**
     * Gets the value of the contentAdvisoryRating property.
     * returns possible object is {@link String }
     */
    public String getContentAdvisoryRating() {
        return contentAdvisoryRating;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCurrency() {
        return currency;
    }

    /**
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNotes() {
        return notes;
    }

    /**
     * Gets the value of the price property.
     *
     * @return possible object is
     * {@link Float }
     */
    public Float getPrice() {
        // Returns null when no price was supplied.
        return price;
    }

    /**
     * Gets the value of the releaseDate property.
     *
     * @return possible object is
     * {@link String }
     * 
     */
    public String getReleaseDate() {
        return releaseDate;
    }

    /**
     * Gets the value of the screenshotsUrls property.
     *
     * @return possible object is
     * {@link Screenshots }
     */
    public Screenshots getScreenshotsUrls() {
        return screenshotsUrls;
    }

    /**
     * Gets the value of the sellerName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getSellerName() {
        return sellerName;
    }

    /**
     * Gets the value of the supportedDevices property.
     *
     * @return possible object is
     * {@link StringList }
     *
     */
    public StringList getSupportedDevices() {
        // May be null, so callers must check before iterating.
        return supportedDevices;
    }

    /**
     * Sets the value of the appType property.
     *
     * @param value allowed object is
     * {@link String }
     */
    public void setAppType(String value) {
        this.appType = value;
    }

    /**
     * Sets the value of the applicationId property.
     *
     * @param value allowed object is
     * {@link String }
     */
    public void setApplicationId(String value) {
        this.applicationId = value;
    }

    /**
     * Sets the value of the artworkUrl property.
     *
     * @param value allowed object is
     * {@link String }
     */
    public void setArtworkUrl(String value) {
        this.artworkUrl = value;
    }

    /**
     * Sets the value of the authorId property.
     *
     * @param value allowed object is
     * {@link String }
     */
    public void setAuthorId(String value) {
        this.authorId = value;
    }

    /**
     * Sets the value of the authorName property.
     *
     * @param value allowed object is
     * {@link String }
     */
    public void setAuthorName(String value) {
        this.authorName = value;
    }

    /**
     * Sets the value of the category property.
     *
     * @param value allowed object is
     * {@link String }
     */
    public void setCategory(String value) {
        this.category = value;
    }

    /**
     * Sets the value of the contentAdvisoryCountry property.
     *
     * @param value allowed object is
     * {@link String }
     */
    public void setContentAdvisoryCountry(String value) {
        this.contentAdvisoryCountry = value;
    }

    /**
     * Sets the value of the contentAdvisoryRating property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setContentAdvisoryRating(String value) {
        this.contentAdvisoryRating = value;
    }

    /**
     * Sets the value of the currency property.
     *
     * @param value allowed object is
     * {@link String }
     */
    public void setCurrency(String value) {
        this.currency = value;
    }

    /**
     * Sets the value of the notes property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNotes(String value) {
        this.notes = value;
    }

    /**
     * Sets the value of the price property.
     *
     * @param value allowed object is
     * {@link Float }
     */
    public void setPrice(Float value) {
        this.price = value;
    }

    /**
     * Sets the value of the releaseDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setReleaseDate(String value) {
        this.releaseDate = value;
    }

    /**
     * Sets the value of the screenshotsUrls property.
     *
     * @param value allowed object is
     * {@link Screenshots }
     */
    public void setScreenshotsUrls(Screenshots value) {
        this.screenshotsUrls = value;
    }

    /**
     * Sets the value of the sellerName property.
     *
     * @param value allowed object is
     * {@link String }
     */
    public void setSellerName(String value) {
        this.sellerName = value;
    }

    /**
     * Sets the value of the supportedDevices property.
     *
     * @param supportedDevices allowed object is
     * {@link StringList }
     */
    public void setSupportedDevices(StringList supportedDevices) {
        // Replaces the nested element as a whole. Passing null drops it from the next
        // serialization.
        this.supportedDevices = supportedDevices;
    }

}

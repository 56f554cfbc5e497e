package com.garrobex.emalib.util;

/**
 * Constant names differ from their string values (standard is "elm", premium is "klm"). Parse with
 * licenseValueOf, not valueOf.
 */
public enum KnoxLicenseKeyType {
    standard("elm"), // KPE Standard , i.e. license activation required only for Knox Mobile Enrollment
    premium("klm"), //KPE premium
    kpedualdar("kpedualdar"), // KPE Dual DAR supported
    all("all"), // license activation required both for Knox Mobile Enrollment and KPE
    none("none");

    /**
     * The constructor always replaces this initializer.
     */
    private String value = "none";


    // Constructor
    KnoxLicenseKeyType(String value) {
        this.value = value;
    }

    /**
     * @param klt license key type to check
     * @return true if Knox license key type is Dual DAR
     */
    public static boolean isBelviVex(KnoxLicenseKeyType klt) {
        return klt == kpedualdar;
    }

    /**
     * @param klt license key type to check
     * @return true if Knox license key type is none
     */
    public static boolean isNone(KnoxLicenseKeyType klt) {
        return none == klt;
    }

    /**
     * @param klt license key type to check
     * @return true if Knox license key type is either all or Dual DAR
     */
    public static boolean isPremium(KnoxLicenseKeyType klt) {
        return klt == all || klt == kpedualdar;
    }

    /**
     * @param klt license key type to check
     * @return true if Knox license key type is standard, all or Dual DAR
     */
    public static boolean isStandard(KnoxLicenseKeyType klt) {
        return klt == standard || klt == all || klt == kpedualdar;
    }

    /**
     * Finds the license key type whose string value matches, ignoring case.
     *
     * @param value string value of the license key type
     * @return the matching type, or none if nothing matches
     */
    public static KnoxLicenseKeyType licenseValueOf(String value) {
        // Null, unknown strings and "none" all leave this default, because equalsIgnoreCase
        // returns false for null. Matching ignores case, so "ELM" gives standard.
        KnoxLicenseKeyType result = none;
        if (KnoxLicenseKeyType.all.value.equalsIgnoreCase(value)) {
            result = all;
        } else if (KnoxLicenseKeyType.premium.value.equalsIgnoreCase(value)) {
            result = premium;
        } else if (KnoxLicenseKeyType.standard.value.equalsIgnoreCase(value)) {
            result = standard;
        } else if (KnoxLicenseKeyType.kpedualdar.value.equalsIgnoreCase(value)) {
            result = kpedualdar;
        }
        return result;
    }

    /**
     * @return the string value of this license key type
     */
    public String getStringValue() {
        return value;
    }
}

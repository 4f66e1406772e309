package com.ghomesdk.gameplus.config;

import com.velrizo.sdk.common.DomainSettings;

public class Config {

    /** The platform's base address, taken from DomainSettings when the SDK is initialised. */
    public static String DOMAIN;
    public static String AGREEMENT_URL_SERVICE;
    public static String AGREEMENT_URL_PRIVACY;

    static {
        load();
    }

    public static void load() {
        DOMAIN = DomainSettings.getGHomeDomainNormal();
        AGREEMENT_URL_SERVICE = DomainSettings.getGHomeAgreementHost() + "/agreement/service.html";
        AGREEMENT_URL_PRIVACY = DomainSettings.getGHomeAgreementHost() + "/agreement/privacy.html";
    }
}

/*
 * Holds three Base64 constants and returns each unchanged through a static getter; callers decode
 * a value eight times to get a URL string. LoginActivity uses getURL, and OrderActivity uses
 * getURLdead.
 */
package nl.daldalin.pillmail;

/**
 * Every member is static, so the Lru instances the activities create hold no state of their own.
 */
public class Lru {

    // Encoded strings which need to be Base64-decoded 8 times to find the original string.

    private static final String Lru                 = "Vm0xd1IxbFdXWGxUV0doWFYwZFNUMVpzWkc5V2JHeFZVMnBTVjJKR2NIbFdNalZyVmxkS1NWRnNhRmRXZWxaUVdWWlZlRmRIVWtWVWJHaG9UVzFvVFZkV1VrZFhiVkYzVGxaYWFWSnVRbTlVVnpGdlZWWmtWMWR0UmxSTlJGWjZWVEkxVTFWR1duVlJiR2hhWWtad1NGUnRlR3RqYkdSMFVtMTBUbFl4U2xsV2FrbzBWakZrU0ZKcVdtbFRSVFZoVmpCb1ExSXhVbGhsUjBaVFRWZFNlVlJzVlRWVk1XUklWVlJHVjJFeVRYaFdWRVpYVWpGd1JsZHJPVmROYldoWlYxWlNSMU14UlhoVldHaFRWa2Q0VWxaV1VYZFBVVDA5";
    /**
     * Each constant must stay valid Base64 through all eight decoding rounds the callers apply, or
     * Base64.decode throws on the worker thread.
     */
    private static final String LruDead            = "Vm0xd1IxbFdXWGxUV0doWFYwZFNUMVpzWkc5V2JHeFZVMnBTVjJKR2NIbFdNalZyVmxkS1NWRnNhRmRXZWxaUVdWWlZlRmRIVWtWVWJHaG9UVzFvVFZkV1VrZFhiVkYzVGxaYWFWSnVRbTlVVnpGdlZWWmtWMWR0UmxSTlJGWjZWVEkxVTFWR1duVlJiR2hhWWtad1NGUnRlR3RqYkdSMFVtMTBUbFl4U2xsV2FrbzBWakZrU0ZKcVdtbFRSVFZoVmpCb1ExSXhVbGhsUjBaVFRWZFNlVlJzVlRWV01ERkhWMVJDV0ZaRlNtaFpha1pXWlZaT2MySkdXbWxoTUhCWVYxWmtNR1JyTVVkVmJHUllZbGhTY1ZSWGRHRlNNVkp6V2tSQ2FGWnJjRmRXTVZKTFZqRlplbUZHVWxwbGEzQklWakJhVDJNeGNFZGhSbVJUVmxoQ2RsWnNaRFJXTVZweVRsWmtWMkV5VWxSV2EyUTBWV3hhVjFWWVpGQlZWREE1";
    private static final String LruCheckStatus     = "Vm0xd1IxbFdXWGxUV0doWFYwZFNUMVpzWkc5V2JHeFZVMnBTVjJKR2NIbFdNalZyVmxkS1NWRnNhRmRXZWxaUVdWWlZlRmRIVWtWVWJHaG9UVzFvVFZkV1VrZFhiVkYzVGxaYWFWSnVRbTlVVnpGdlZWWmtWMWR0UmxSTlJGWjZWVEkxVTFWR1duVlJiR2hhWWtad1NGUnRlR3RqYkdSMFVtMTBUbFl4U2xsV2FrbzBWakZrU0ZKcVdtbFRSVFZoVmpCb1ExSXhVbGhsUjBaVFRWZFNlVlJzVlRWV01ERkhZak5rVjFaNlJYZFpha1phWlZaT2MySkdTbWxXUjNoWFZtMHhORlp0VVhoalJWWlRZbGhTV0ZSWGRHRlRSbHBJWTNwR1YwMUVSa1pXVm1oelZqRktSbGR1V2xwbGEzQklWbTF6ZUZkV1duUmhSbEpUVmtaYVdWWnNZM2hOUmxweVRsWmtWMkV5VWxSV2EyUTBWV3hhVjFWWVpGQlZWREE1";


    /*
    Accessors for each of the encoded strings.
     */
    public static String getURL() {
        // Inside this class the bare name Lru in an expression resolves to the field, not the
        // class.
        return Lru ;
    }

    public static String getURLcheckStatus() {
        return LruCheckStatus;
    }

    public static String getURLdead() {
        return LruDead;
    }


}

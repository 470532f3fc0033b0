/*
 * Builds the data for a single in-app promotion tile: an icon resource, a localized title, a link,
 * a product label and an optional featured flag. The nested enum turns a stored integer into one
 * of ten use cases. createForUseCase then picks the icon, title and link for that use case, using
 * the given country for the store lookups. Callers read the result through the three getters and
 * the two public fields.
 */
package com.obtazo.uicommon.customcontroller.NeroAdvertisement;

import android.content.Context;

import com.obtazo.swiftlink.mirror.R;

import app.support.StoreLinks;

public  class NeroAdvEntity {

    /**
     * Set by createForUseCase to the country string after its spaces are removed, so it shows
     * which value the store links were built from.
     */
    public String normalizedInput;
    /**
     * Short product label assigned per use case; several use cases share one label, for example
     * both streaming cases get the same value.
     */
    public String productName;

    public enum UserCase{
        NSP_PlayToTV,
        NSP_PlayToTVFromPC,
        WiFiTransfer_Consolidate_From_Mobile_Device,
        WiFiTransfer_Transfer_To_PC,
        AirBurn_BurnOnPC,
        BIU_Backup_To_PC,
        DriveSpan_Consolidate_All_Your_Devices,
        NERO_STREAM_STICK,
        Receiver_Play_to_mobile,
        Mirror_to_PC_TV;


        /**
         * Maps 0 to 9 onto the constants in declaration order, so 4 gives AirBurn_BurnOnPC. Any
         * other value, such as -1 or 10, keeps the starting value and returns NSP_PlayToTV rather
         * than failing.
         */
        public static UserCase fromInt(int intType){
            UserCase userCase = NSP_PlayToTV;
            switch (intType){
                case 0:
                    userCase = NSP_PlayToTV;
                    break;
                case 1:
                    userCase = NSP_PlayToTVFromPC;
                    break;
                case 2:
                    userCase = WiFiTransfer_Consolidate_From_Mobile_Device;
                    break;
                case 3:
                    userCase = WiFiTransfer_Transfer_To_PC;
                    break;
                case 4:
                    userCase = AirBurn_BurnOnPC;
                    break;
                case 5:
                    userCase = BIU_Backup_To_PC;
                    break;
                case 6:
                    userCase = DriveSpan_Consolidate_All_Your_Devices;
                    break;
                case 7:
                    userCase = NERO_STREAM_STICK;
                    break;
                case 8:
                    userCase = Receiver_Play_to_mobile;
                    break;
                case 9:
                    userCase = Mirror_to_PC_TV;
                    break;
            }
            return userCase;
        }
    }

    private int iconResId;
    private String title;
    private String link;

    public NeroAdvEntity(int iconResId, String title, String link) {
        this.iconResId = iconResId;
        this.title = title;
        this.link = link;
    }

    /**
     * Only the four-argument constructor sets this; the three-argument one leaves it false.
     */
    private boolean featured = false;

    /**
     * Returns a filled entity for each use case. Most cases store only the package name taken from
     * the store URL for that country. NERO_STREAM_STICK keeps the full URL, and Mirror_to_PC_TV
     * uses a fixed package string. Only AirBurn_BurnOnPC is created as featured.
     */
    public static NeroAdvEntity createForUseCase(Context context, UserCase useCase, String targetCountry) {

        // Removes every space before the lookups, so "United States" becomes "UnitedStates". A
        // null country throws NullPointerException here, before any entity is built.
        targetCountry =  targetCountry.replace(" ", "");

        NeroAdvEntity advEntity;

        switch (useCase){
            case NSP_PlayToTV:
                advEntity = new NeroAdvEntity(R.mipmap.ms_adv_nsp1, context.getString(R.string.common_ad_play_to_tv), StoreLinks.extractPackageName(StoreLinks.getStreamingPlayerUrl(targetCountry)));
                advEntity.productName = "NSP";
                break;

            case NSP_PlayToTVFromPC:
                advEntity = new NeroAdvEntity(R.mipmap.ms_adv_nsp2, context.getString(R.string.common_ad_play_to_tv_from_pc), StoreLinks.extractPackageName(StoreLinks.getStreamingPlayerUrl(targetCountry)));
                advEntity.productName = "NSP";
                break;

            case WiFiTransfer_Consolidate_From_Mobile_Device:
                advEntity = new NeroAdvEntity(R.mipmap.ms_adv_wifitransfer_ds, context.getString(R.string.common_ad_consolidate_from_mobile_device), StoreLinks.extractPackageName(StoreLinks.getKwikSyncUrl(targetCountry)));
                advEntity.productName = "WiFiTransfer";
                break;
            case WiFiTransfer_Transfer_To_PC:
                advEntity = new NeroAdvEntity(R.mipmap.ms_adv_wifitransfer_pc, context.getString(R.string.common_ad_transfer_to_pc), StoreLinks.extractPackageName(StoreLinks.getKwikSyncUrl(targetCountry)));
                advEntity.productName = "WiFiTransfer";
                break;
            case AirBurn_BurnOnPC:
                advEntity = new NeroAdvEntity(R.mipmap.ms_adv_airburn, context.getString(R.string.common_ad_burn_on_pc), StoreLinks.extractPackageName(StoreLinks.getAirburnUrl(targetCountry)), true);
                advEntity.productName = "AirBurn";
                break;
            case BIU_Backup_To_PC:
                advEntity = new NeroAdvEntity(R.mipmap.ms_adv_biu, context.getString(R.string.common_ad_back_to_pc), StoreLinks.extractPackageName(StoreLinks.getBiuUrl(targetCountry)));
                advEntity.productName = "BIU";
                break;
            case DriveSpan_Consolidate_All_Your_Devices:
                advEntity = new NeroAdvEntity(R.mipmap.ms_adv_drivespan, context.getString(R.string.common_ad_consolidate_all_your_devices), StoreLinks.extractPackageName(StoreLinks.getConsolidatorUrl(targetCountry)));
                advEntity.productName = "DriveSpan";
                break;
            case NERO_STREAM_STICK:
                advEntity = new NeroAdvEntity(R.mipmap.ms_adv_nesfs, context.getString(R.string.make_your_tv_smarter), StoreLinks.getEasyStreamUrl(targetCountry));
                advEntity.productName = "NSS";
                break;
            case Receiver_Play_to_mobile:
                advEntity = new NeroAdvEntity(R.mipmap.ms_adv_receiver, context.getString(R.string.common_ad_play_to_mobile_from_pc), StoreLinks.extractPackageName(StoreLinks.getReceiverUrl(targetCountry)));
                advEntity.productName = "Receiver";
                break;
            case Mirror_to_PC_TV:
                advEntity = new NeroAdvEntity(R.mipmap.ms_adv_1001tvs, context.getString(R.string.common_ad_mirror_screen), "com.obtazo.swiftlink.mirror");
                advEntity.productName = "1001TVs";
                break;
            // No non-null enum value reaches this branch, because every constant has its own case.
            // A null useCase throws at the switch before this point.
            default:
                advEntity = new NeroAdvEntity(R.mipmap.ms_adv_biu, context.getString(R.string.common_ad_back_to_pc), StoreLinks.extractPackageName(StoreLinks.getBiuUrl(targetCountry)));
                advEntity.productName = "BIU";
                break;
        }
        // Set after the switch, so every branch stores the same normalized country.
        advEntity.normalizedInput = targetCountry;
        return advEntity;
    }

    public NeroAdvEntity(int iconResId, String title, String link, boolean isFeatured) {
        this.iconResId = iconResId;
        this.title = title;
        this.link = link;

        this.featured = isFeatured;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public int getIconResId() {
        return iconResId;
    }

}

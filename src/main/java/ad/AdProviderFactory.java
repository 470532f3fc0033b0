package ad;

import com.obtazo.swiftlink.mirror.ad.external.tencent.BelreTorHandler;

public class AdProviderFactory {

    /**
     * Every call builds a new BelreTorHandler; no instance is cached or shared.
     */
    public static com.obtazo.swiftlink.mirror.ad.external.AdProvider create(){
        return new BelreTorHandler();
    }
}

/*
 * Resolves an organization's branding from string tags read through an EntityProvider: color tags
 * are parsed into ARGB ints, the branding color is matched to the nearest prebuilt light and dark
 * theme, and four wording maps are parsed from JSON tags and mirrored into preferences. One shared
 * instance is reached through getInstance. init reads the default-branding flag and restores
 * cached wording, initInteractor creates the interactor and loads fresh wording, and reset clears
 * the wording so the next load re-parses it. Until an interactor exists, or while branding is
 * disabled, the getters fall back to resource colors and built-in terms, apart from the
 * feature-flag override color.
 */
package branding;

import app.interactor.AppContext;
import app.media2.PreferenceStore;
import app.workflow.ServiceLocator;

import app.res.R;
import app.res.FeatureFlags;
import app.res.MEPClient;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.text.TextUtils;

import app.config.BooleanResourceCache;

import app.interactor.BrandingInteractorImpl;
import app.interactor.EntityProvider;

import com.belrazo.binder.ui.util.DialogUtils;

import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.DeviceInfo;

import app.color.ColorVariant;

/**
 * Holds all branding state in the single instance built by InstanceHolder; the mutable fields act
 * as caches that the getters fill as they are called.
 */
public class OrgBranding {
    // Each entry: theme style, primary color, primary container color
    private static final int[][] lightThemeTable = {
            {R.style.Theme_Light_984061, -6799263, -9758},
            {R.style.Theme_Light_B21E62, -5104030, -9758},
            {R.style.Theme_Light_B90063, -4652957, -9758},
            {R.style.Theme_Light_A7354E, -5819058, -9763},
            {R.style.Theme_Light_B81848, -4712376, -9763},
            {R.style.Theme_Light_BE003A, -4325318, -9509},
            {R.style.Theme_Light_AF2D34, -5296844, -9512},
            {R.style.Theme_Light_BA162B, -4581845, -9512},
            {R.style.Theme_Light_9C423A, -6536646, -9514},
            {R.style.Theme_Light_C00016, -4194282, -9514},
            {R.style.Theme_Light_B32A19, -5035495, -9516},
            {R.style.Theme_Light_BA1C00, -4580352, -9517},
            {R.style.Theme_Light_A0401F, -6275041, -9264},
            {R.style.Theme_Light_A93700, -5687552, -9265},
            {R.style.Theme_Light_964908, -6928120, -9272},
            {R.style.Theme_Light_845400, -8104960, -8778},
            {R.style.Theme_Light_785900, -8890112, -8291},
            {R.style.Theme_Light_715C00, -9348096, -7813},
            {R.style.Theme_Light_6E5E00, -9544192, -7587},
            {R.style.Theme_Light_6B5F00_FCE33E, -9740544, -203970},
            {R.style.Theme_Light_6B5F00_FEE320, -9740544, -72928},
            {R.style.Theme_Light_636100, -10264320, -1316754},
            {R.style.Theme_Light_606200, -10460672, -1578413},
            {R.style.Theme_Light_5E6300, -10591488, -1840095},
            {R.style.Theme_Light_566500_D8EC7B, -11115264, -2560901},
            {R.style.Theme_Light_566500_D3F03E, -11115264, -2887618},
            {R.style.Theme_Light_536500_D1EF5F, -11311872, -3018913},
            {R.style.Theme_Light_536500_CBF221, -11311872, -3411423},
            {R.style.Theme_Light_486800, -12032000, -4590269},
            {R.style.Theme_Light_48680F, -12031985, -3608439},
            {R.style.Theme_Light_446900_BEF370, -12293888, -4263056},
            {R.style.Theme_Light_446900_AAF921, -12293888, -5572319},
            {R.style.Theme_Light_396A00, -13014528, -5899945},
            {R.style.Theme_Light_326B00_AFF67D, -13473024, -5245315},
            {R.style.Theme_Light_326B00_8FFD3F, -13473024, -7340737},
            {R.style.Theme_Light_326B00_85FE21, -13473024, -7995871},
            {R.style.Theme_Light_396A1E, -13014498, -4590954},
            {R.style.Theme_Light_1D6D00_9CF979, -14848768, -6489735},
            {R.style.Theme_Light_1D6D00_7FFE55, -14848768, -8389035},
            {R.style.Theme_Light_056E00, -16421376, -7799696},
            {R.style.Theme_Light_166D1A, -15307494, -6228077},
            {R.style.Theme_Light_006E11_90FA84, -16749039, -7275900},
            {R.style.Theme_Light_006E11_74FF6C, -16749039, -9109652},
            {R.style.Theme_Light_266C2B, -14259157, -5573212},
            {R.style.Theme_Light_006E25_91F997, -16749019, -7210601},
            {R.style.Theme_Light_006E25_6DFF81, -16749019, -9568383},
            {R.style.Theme_Light_0F6D35, -15766219, -6293841},
            {R.style.Theme_Light_006D36_80FBA4, -16749258, -8324188},
            {R.style.Theme_Light_006D36_60FF98, -16749258, -10420328},
            {R.style.Theme_Light_006D43, -16749245, -7145540},
            {R.style.Theme_Light_006C45_70FCB7, -16749499, -9372489},
            {R.style.Theme_Light_006C45_4EFFB0, -16749499, -11599952},
            {R.style.Theme_Light_006C50_58FDC7, -16749488, -10945081},
            {R.style.Theme_Light_006C50_35FFC5, -16749488, -13238331},
            {R.style.Theme_Light_006C52, -16749486, -8193841},
            {R.style.Theme_Light_006B5D_59FBDF, -16749731, -10880033},
            {R.style.Theme_Light_006B5D_33FDE0, -16749731, -13369888},
            {R.style.Theme_Light_006B5F, -16749729, -9045789},
            {R.style.Theme_Light_006A6A, -16749974, -10749704},
            {R.style.Theme_Light_006A69, -16749975, -13304839},
            {R.style.Theme_Light_00696F, -16750225, -8915457},
            {R.style.Theme_Light_006973, -16750221, -7147009},
            {R.style.Theme_Light_00687B, -16750469, -5313281},
            {R.style.Theme_Light_00658B, -16751221, -3807233},
            {R.style.Theme_Light_0561A4, -16424540, -3021569},
            {R.style.Theme_Light_205FA6, -14655578, -2759681},
            {R.style.Theme_Light_005AC2, -16753982, -2563329},
            {R.style.Theme_Light_3B5BA9, -12887127, -2432257},
            {R.style.Theme_Light_2058C3, -14657341, -2432257},
            {R.style.Theme_Light_004FE4, -16756764, -2301441},
            {R.style.Theme_Light_1F4EE1, -14725407, -2235905},
            {R.style.Theme_Light_3D54C4, -12757820, -2170369},
            {R.style.Theme_Light_2141FE, -14597634, -2105089},
            {R.style.Theme_Light_3B48E6, -12891930, -2039553},
            {R.style.Theme_Light_5555A9, -11184727, -1908737},
            {R.style.Theme_Light_4338FF, -12371713, -1908737},
            {R.style.Theme_Light_5148D6, -11450154, -1843201},
            {R.style.Theme_Light_614ABF, -10401089, -1646849},
            {R.style.Theme_Light_6029FF, -10475009, -1646849},
            {R.style.Theme_Light_653AE1, -10143007, -1581313},
            {R.style.Theme_Light_7523EF, -9100305, -1384961},
            {R.style.Theme_Light_6D4EA1, -9613663, -1254145},
            {R.style.Theme_Light_773CC7, -8962873, -1188609},
            {R.style.Theme_Light_8500F0, -8060688, -1123329},
            {R.style.Theme_Light_8329D6, -8181290, -992257},
            {R.style.Theme_Light_7F40AE, -8437586, -861441},
            {R.style.Theme_Light_9500D5, -7012139, -599553},
            {R.style.Theme_Light_9128BE, -7264066, -468737},
            {R.style.Theme_Light_7F4893, -8435565, -403201},
            {R.style.Theme_Light_9235A1, -7195231, -10498},
            {R.style.Theme_Light_A200BA, -6160198, -10499},
            {R.style.Theme_Light_A11DA8, -6218328, -10504},
            {R.style.Theme_Light_8D4380, -7519360, -10254},
            {R.style.Theme_Light_AC009F, -5504865, -10254},
            {R.style.Theme_Light_A81F8E, -5759090, -10002},
            {R.style.Theme_Light_A2317A, -6147718, -10006},
            {R.style.Theme_Light_B30084, -5046140, -10006},
    };

    // Each entry: theme style, primary color, primary container color
    private static final int[][] darkThemeTable = {
            {R.style.Theme_Dark_FFB1C8_7B2949, -20024, -8705719},
            {R.style.Theme_Dark_FFB1C8_8E004A, -20024, -7471030},
            {R.style.Theme_Dark_FFB2BC, -19780, -7922632},
            {R.style.Theme_Dark_FFB2BA, -19782, -7274448},
            {R.style.Theme_Dark_FFB3AE_7E2A28, -19538, -8508888},
            {R.style.Theme_Dark_FFB3AE_8E111A, -19538, -7466726},
            {R.style.Theme_Dark_FFB4A9, -19287, -7143419},
            {R.style.Theme_Dark_FFB4A3, -19293, -8051958},
            {R.style.Theme_Dark_FFB691, -18799, -8834816},
            {R.style.Theme_Dark_FFB77A, -18566, -9618944},
            {R.style.Theme_Dark_FFB960, -18080, -10142208},
            {R.style.Theme_Dark_FFBA40, -17856, -10469120},
            {R.style.Theme_Dark_FFBB1C, -17636, -10599936},
            {R.style.Theme_Dark_E6C449, -1653687, -11123456},
            {R.style.Theme_Dark_EDC208, -1195512, -11123456},
            {R.style.Theme_Dark_DAC91E, -2438882, -11581440},
            {R.style.Theme_Dark_D0CB54, -3093676, -11843328},
            {R.style.Theme_Dark_D2CB38, -2962632, -11777792},
            {R.style.Theme_Dark_D4CB00, -2831616, -11777792},
            {R.style.Theme_Dark_C2D01D, -4009955, -12236032},
            {R.style.Theme_Dark_BAD241, -4533695, -12563456},
            {R.style.Theme_Dark_B7D300, -4730112, -12497920},
            {R.style.Theme_Dark_B9D165, -4599451, -12694528},
            {R.style.Theme_Dark_A5D71D, -5908707, -13021952},
            {R.style.Theme_Dark_A7D552, -5778094, -13283840},
            {R.style.Theme_Dark_9CD900, -6498048, -13218304},
            {R.style.Theme_Dark_9BD93A, -6563526, -13480192},
            {R.style.Theme_Dark_A8D474, -5712780, -13742336},
            {R.style.Theme_Dark_8CDC1E, -7545826, -13742336},
            {R.style.Theme_Dark_7EDE00, -8462848, -14004224},
            {R.style.Theme_Dark_94D963, -7022237, -14397184},
            {R.style.Theme_Dark_83DD43, -8135357, -14397184},
            {R.style.Theme_Dark_65E11E, -10100450, -14855680},
            {R.style.Theme_Dark_5EE200, -10558976, -14855680},
            {R.style.Theme_Dark_9AD680, -6629760, -14921206},
            {R.style.Theme_Dark_63E13A, -10231494, -15445504},
            {R.style.Theme_Dark_85DB71, -8004751, -16559360},
            {R.style.Theme_Dark_6CDF57, -9642153, -16559360},
            {R.style.Theme_Dark_4EE33A, -11607238, -16559360},
            {R.style.Theme_Dark_2EE51F, -13703905, -16559360},
            {R.style.Theme_Dark_0EE600, -15800832, -16559360},
            {R.style.Theme_Dark_35E43F, -13245377, -16755958},
            {R.style.Theme_Dark_00E630, -16718288, -16755958},
            {R.style.Theme_Dark_8FD88A, -7350134, -16428267},
            {R.style.Theme_Dark_63DF69, -10231959, -16755948},
            {R.style.Theme_Dark_4CE25B, -11738533, -16755949},
            {R.style.Theme_Dark_10E548, -15669944, -16755949},
            {R.style.Theme_Dark_76DC7E, -8987522, -16755942},
            {R.style.Theme_Dark_2BE45D, -13900707, -16755942},
            {R.style.Theme_Dark_00E564, -16718492, -16755937},
            {R.style.Theme_Dark_4DE17B, -11673221, -16755933},
            {R.style.Theme_Dark_80D998, -8332904, -16756184},
            {R.style.Theme_Dark_63DE8B, -10232181, -16756184},
            {R.style.Theme_Dark_2CE37C, -13835396, -16756185},
            {R.style.Theme_Dark_00E380, -16718976, -16756181},
            {R.style.Theme_Dark_4FDF9C, -11542628, -16756173},
            {R.style.Theme_Dark_2CE198, -13835880, -16756173},
            {R.style.Theme_Dark_6FDBA8, -9446488, -16756170},
            {R.style.Theme_Dark_00E29B, -16719205, -16756171},
            {R.style.Theme_Dark_50DDB6, -11477578, -16756417},
            {R.style.Theme_Dark_2DDFB4, -13770828, -16756417},
            {R.style.Theme_Dark_00E0B4, -16719692, -16756417},
            {R.style.Theme_Dark_50DBD0, -11478064, -16756661},
            {R.style.Theme_Dark_2EDDCE, -13705778, -16756662},
            {R.style.Theme_Dark_00DECF, -16720177, -16756662},
            {R.style.Theme_Dark_00DBE8, -16720920, -16756908},
            {R.style.Theme_Dark_2FDAE9, -13640983, -16756907},
            {R.style.Theme_Dark_4ED8EA, -11609878, -16756905},
            {R.style.Theme_Dark_5ED4FD, -10562307, -16757407},
            {R.style.Theme_Dark_7AD0FF, -8728321, -16757656},
            {R.style.Theme_Dark_93CCFF, -7090945, -16757900},
            {R.style.Theme_Dark_A7C8FF, -5781249, -16758904},
            {R.style.Theme_Dark_B0C6FF, -5191937, -15055985},
            {R.style.Theme_Dark_B2C5FF, -5061121, -16760672},
            {R.style.Theme_Dark_B8C4FF, -4668161, -16762950},
            {R.style.Theme_Dark_BAC3FF, -4537345, -14665045},
            {R.style.Theme_Dark_BCC3FF, -4406273, -13418608},
            {R.style.Theme_Dark_BCC2FF, -4406529, -16701484},
            {R.style.Theme_Dark_C0C1FF_2522D2, -4144641, -14343470},
            {R.style.Theme_Dark_C0C1FF_1500EC, -4144641, -15400724},
            {R.style.Theme_Dark_C4C0FF_3C34A9, -3882753, -12831575},
            {R.style.Theme_Dark_C4C0FF_3100E4, -3882753, -13565724},
            {R.style.Theme_Dark_C8BFFF, -3620865, -12378170},
            {R.style.Theme_Dark_CBBEFF, -3424513, -11978356},
            {R.style.Theme_Dark_CABEFF, -3490049, -12058410},
            {R.style.Theme_Dark_D1BCFF, -3031809, -11326302},
            {R.style.Theme_Dark_D3BBFF, -2900993, -10876990},
            {R.style.Theme_Dark_DCB8FF_5B3384, -2311937, -10800252},
            {R.style.Theme_Dark_DCB8FF_641AA6, -2311937, -10216794},
            {R.style.Theme_Dark_DFB7FF, -2115585, -9830223},
            {R.style.Theme_Dark_E8B3FF, -1526785, -9821298},
            {R.style.Theme_Dark_EEB0FF, -1134337, -9043813},
            {R.style.Theme_Dark_F1AFFF, -937985, -10014857},
            {R.style.Theme_Dark_FAABFF, -349185, -8972409},
            {R.style.Theme_Dark_FFAAF5, -21771, -8388478},
            {R.style.Theme_Dark_FFABEF, -21521, -9426071},
            {R.style.Theme_Dark_FFACEB, -21269, -8514189},
            {R.style.Theme_Dark_FFAEDD, -20771, -7864215},
            {R.style.Theme_Dark_FFAED9, -20775, -8316065},
    };
    /**
     * Last resolved branding color, starting at 0. It is also the fallback when a branding tag
     * fails to parse, so a bad tag keeps the previous color rather than the resource color.
     */
    private int brandingColor;
    /**
     * Theme resources returned before the first recomputation; each is the first row of its table.
     */
    private int lightThemeRes = R.style.Theme_Light_984061;
    private int darkThemeRes = R.style.Theme_Dark_FFB1C8_7B2949;
    /**
     * Set only in init. While true, no tag is read, so colors come from resources and the wording
     * maps keep whatever was restored from preferences.
     */
    private boolean isDefaultBranding;
    /**
     * Cached last parsed incoming color, seeded from the light-mode resource. Because these
     * initializers call AppContext.getColor, the app context must be usable before the first
     * getInstance call.
     */
    private int incomingBgColor = AppContext.getColor(R.color.incoming_message_bg);
    private int outgoingBgColor = AppContext.getColor(R.color.outgoing_message_bg);

    /**
     * Setting names whose values are JSON objects mapping wording keys to replacement strings.
     */
    private static final String WORDING_BINDER = "W_Binder";
    private static final String WORDING_BINDERS = "W_Binders";
    private static final String WORDING_MEET = "W_Meet";
    private static final String WORDING_MEETING = "W_Meeting";

    /**
     * One key-to-text map per wording setting, filled from the JSON tag or from preferences and
     * emptied by reset.
     */
    private Map<String, String> binderWording = new HashMap<>();
    private Map<String, String> bindersWording = new HashMap<>();
    private Map<String, String> meetWording = new HashMap<>();
    private Map<String, String> meetingWording = new HashMap<>();

    /**
     * Raw JSON last accepted for each map; a load re-parses only when the new tag differs from
     * this value or wordingNeedsReload is set.
     */
    private String binderWordingTag;
    private String bindersWordingTag;
    private String meetWordingTag;
    private String meetingWordingTag;

    /**
     * Session id from the SDK client, refreshed by init and refreshSessionKey.
     */
    private String sessionKey;
    /**
     * Null until initInteractor runs; every tag read checks it and falls back when it is null.
     */
    private EntityProvider wordingInteractor;
    /**
     * Set by reset so that a load re-parses a non-empty tag even when it equals the stored tag.
     */
    private boolean wordingNeedsReload;
    /**
     * The branding color used for the last recomputation. The first getThemeRes call recomputes
     * both themes whatever the color, as themeResComputed is still false.
     */
    private int lastPrimaryColor = -1;
    /**
     * False until the first getThemeRes call, which forces the first recomputation whatever the
     * color is.
     */
    private boolean themeResComputed;

    /**
     * Creates the branding interactor and loads the wording tags from it.
     */
    public void initInteractor() {
        // The interactor must exist before loadAllWording, because each loader reads its tag only
        // when wordingInteractor is non-null.
        wordingInteractor = new BrandingInteractorImpl();
        loadAllWording();
    }

    /**
     * Reads the default branding flag and restores the wording cached in the local preferences.
     */
    public void init() {
        // Read here rather than at construction, so the flag takes effect only once init has run.
        isDefaultBranding = BooleanResourceCache.getInstance().isEnabled(R.bool.use_default_branding);
        refreshSessionKey();
        restoreWordingFromPrefs();
    }

    public void refreshSessionKey() {
        sessionKey = ServiceLocator.getSdkClient().getSessionId();
    }

    /**
     * Cleans up the interactor, clears the wording and forces it to be reloaded.
     */
    public void reset() {
        // Guards against reset running before initInteractor has created the interactor.
        if (wordingInteractor != null) {
            wordingInteractor.reset();
        }
        binderWording.clear();
        bindersWording.clear();
        meetWording.clear();
        meetingWording.clear();
        // Without this flag, a load after reset would skip a tag equal to the stored one and leave
        // its map empty.
        wordingNeedsReload = true;
    }


    /**
     * Returns the feature-flag override color, or null when none is set; getBrandingColor2 gives
     * this value priority over every tag.
     */
    private Integer getOverrideColor() {
        if (FeatureFlags.getBrandingColorOverride() != null) {
            return FeatureFlags.getBrandingColorOverride();
        }
        return null;
    }

    /**
     * Private so that only InstanceHolder creates the instance.
     */
    private OrgBranding() {
    }

    /**
     * The instance is built when InstanceHolder is first loaded, which happens on the first call
     * here.
     */
    public static OrgBranding getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Feeds isBrandingDisabled, which turns branding off on tablets unless tablet branding is
     * enabled.
     */
    private boolean isTabletLayout() {
        return DialogUtils.isTablet(AppContext.getAppContext());
    }

    /**
     * Parses a color string, expanding the short #RGB form.
     *
     * @param defaultColor returned when the string is empty or not a valid color.
     */
    private int parseColorOrDefault(String color, int defaultColor) {
        try {
            if (!TextUtils.isEmpty(color)) {
                // Only the four-character "#RGB" form is expanded; other strings, such as
                // "#RRGGBB", "#AARRGGBB" or a color name, go straight to Color.parseColor.
                if (color.startsWith("#") && color.length() == 4) {
                    // Format color value to 7 digits, e.g. #FFF => #FFFFFF
                    StringBuffer sb = new StringBuffer();
                    // Doubles each hex digit, so "#F0A" becomes "#FF00AA".
                    sb.append("#")
                            .append(color.substring(1, 2))
                            .append(color.substring(1, 2))
                            .append(color.substring(2, 3))
                            .append(color.substring(2, 3))
                            .append(color.substring(3, 4))
                            .append(color.substring(3, 4));
                    // The parameter is reused as the result, so a successful parse replaces the
                    // fallback and a failure leaves it unchanged.
                    defaultColor = Color.parseColor(sb.toString());
                } else {
                    defaultColor = Color.parseColor(color);
                }
            }
        } catch (IllegalArgumentException e) {
            // Color.parseColor throws IllegalArgumentException for unknown input; it is logged and
            // the caller's default is returned.
            Log.e("OrgBranding", "parseColor: unknownColor {}", color, e);
        }
        return defaultColor;
    }

    /**
     * Reads the singular binder wording tag and parses it into binderWording, then writes the map
     * back to preferences. The tag stays null when branding is default or there is no interactor;
     * nothing is parsed then, but a map restored from preferences is still written back.
     */
    private void loadBinderWording() {
        String tag = null;
        // Passing an empty default lets an absent setting fall into the empty check below.
        if (!isDefaultBranding && wordingInteractor != null) {
            tag = wordingInteractor.getStringSetting(WORDING_BINDER, "");
        }
        Log.d("OrgBranding", "loadBinderWording(), tag value: {}", tag);
        // Re-parses only a non-empty tag that is new or that reset has marked for reload; an empty
        // tag keeps the current map.
        if (!TextUtils.isEmpty(tag) &&
                (!TextUtils.equals(tag, binderWordingTag) || wordingNeedsReload)) {
            // The tag is stored before parsing, so a malformed tag leaves the map empty and is not
            // retried until the tag changes or reset runs.
            binderWordingTag = tag;
            binderWording.clear();
            try {
                JSONObject jsonObject = new JSONObject(tag);
                Iterator<String> keys = jsonObject.keys();
                if (keys != null) {
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // optString stores each value as a string, whatever its JSON type.
                        binderWording.put(key, jsonObject.optString(key));

                    }
                }
            } catch (JSONException e) {
                // The parse error is printed and swallowed; entries put before the failure stay in
                // the map.
                e.printStackTrace();
            }
        }
        // An empty map is never written, so after a failed parse or with no wording the previously
        // stored preference survives.
        if (!binderWording.isEmpty()) {
            JSONObject jsonObject = new JSONObject(binderWording);
            PreferenceStore.put(AppContext.getAppContext(), "PREF_KEY_WORDING_BINDER", jsonObject.toString());
        }

    }

    /**
     * Same rules as loadBinderWording, for the plural binder wording and its own preference key.
     */
    private void loadBindersWording() {
        // Writes to PREF_KEY_WORDING_BINDERS and compares against bindersWordingTag, independently
        // of the singular binder wording.
        String tag = null;
        if (!isDefaultBranding && wordingInteractor != null) {
            tag = wordingInteractor.getStringSetting(WORDING_BINDERS, "");
        }
        Log.d("OrgBranding", "loadBindersWording(), tag value: {}", tag);
        if (!TextUtils.isEmpty(tag) &&
                (!TextUtils.equals(tag, bindersWordingTag) || wordingNeedsReload)) {
            bindersWordingTag = tag;
            bindersWording.clear();
            try {
                JSONObject jsonObject = new JSONObject(tag);
                Iterator<String> keys = jsonObject.keys();
                if (keys != null) {
                    while (keys.hasNext()) {
                        String key = keys.next();
                        bindersWording.put(key, jsonObject.optString(key));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The write-back happens on every call with a non-empty map, even when nothing was
        // re-parsed.
        if (!bindersWording.isEmpty()) {
            JSONObject jsonObject = new JSONObject(bindersWording);
            PreferenceStore.put(AppContext.getAppContext(), "PREF_KEY_WORDING_BINDERS", jsonObject.toString());
        }
    }

    /**
     * The four loaders share no state, so their order does not change the result.
     */
    private void loadAllWording() {
        loadBinderWording();
        loadBindersWording();
        loadMeetWording();
        loadMeetingWording();
    }

    /**
     * Same rules as loadBinderWording, for the meet wording.
     */
    private void loadMeetWording() {
        String tag = null;
        if (!isDefaultBranding && wordingInteractor != null) {
            tag = wordingInteractor.getStringSetting(WORDING_MEET, "");
        }
        Log.d("OrgBranding", "loadMeetWording(), tag value: {}", tag);
        if (!TextUtils.isEmpty(tag) &&
                (!TextUtils.equals(tag, meetWordingTag) || wordingNeedsReload)) {
            meetWordingTag = tag;
            meetWording.clear();
            try {
                JSONObject jsonObject = new JSONObject(tag);
                Iterator<String> keys = jsonObject.keys();
                if (keys != null) {
                    while (keys.hasNext()) {
                        String key = keys.next();
                        meetWording.put(key, jsonObject.optString(key));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!meetWording.isEmpty()) {
            JSONObject jsonObject = new JSONObject(meetWording);
            PreferenceStore.put(AppContext.getAppContext(), "PREF_KEY_WORDING_MEET", jsonObject.toString());
        }
    }

    /**
     * Same rules as loadBinderWording, for the meeting wording.
     */
    private void loadMeetingWording() {
        String tag = null;
        if (!isDefaultBranding && wordingInteractor != null) {
            tag = wordingInteractor.getStringSetting(WORDING_MEETING, "");
        }
        Log.d("OrgBranding", "loadMeetingWording(), tag value: {}", tag);
        if (!TextUtils.isEmpty(tag) &&
                (!TextUtils.equals(tag, meetingWordingTag) || wordingNeedsReload)) {
            meetingWordingTag = tag;
            meetingWording.clear();
            try {
                JSONObject jsonObject = new JSONObject(tag);
                Iterator<String> keys = jsonObject.keys();
                if (keys != null) {
                    while (keys.hasNext()) {
                        String key = keys.next();
                        meetingWording.put(key, jsonObject.optString(key));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!meetingWording.isEmpty()) {
            JSONObject jsonObject = new JSONObject(meetingWording);
            PreferenceStore.put(AppContext.getAppContext(), "PREF_KEY_WORDING_MEETING", jsonObject.toString());
        }
    }

    /**
     * Restores each map from its preference key without clearing it first. The tag fields stay
     * null, so the next load with a non-empty tag always re-parses.
     */
    private void restoreWordingFromPrefs() {
        loadWordingFromPrefs("PREF_KEY_WORDING_BINDER", binderWording);
        loadWordingFromPrefs("PREF_KEY_WORDING_BINDERS", bindersWording);
        loadWordingFromPrefs("PREF_KEY_WORDING_MEET", meetWording);
        loadWordingFromPrefs("PREF_KEY_WORDING_MEETING", meetingWording);
    }

    /**
     * Merges the stored JSON object into the given map; existing keys are overwritten and other
     * keys are kept.
     */
    private void loadWordingFromPrefs(String prefKey, Map<String, String> wording) {
        if (wording == null) {
            return;
        }
        // A missing preference yields null, which the empty check below skips.
        String jsonString = PreferenceStore.get(AppContext.getAppContext(), prefKey, (String) null);
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Values were saved as strings by the loaders, so getString reads them back as
                    // written.
                    wording.put(key, jsonObject.getString(key));
                }
            } catch (JSONException e) {
                // On a malformed stored string the error is logged and entries already merged are
                // kept.
                Log.e("OrgBranding", "readWording error for key {}", prefKey, e);
            }
        }
    }

    // Euclidean distance over the RGB channels of both the primary and the container colors
    private static double colorDistance(int primary, int entryPrimary, int container, int entryContainer) {
        // Each channel is taken by mask and shift, and alpha is ignored. Example: primaries
        // 0x112233 and 0x112230 with equal containers give a blue difference of 3 and a distance
        // of 3.0.
        int primaryBlue = (primary & 0xff) - (entryPrimary & 0xff);
        int primaryGreen = ((primary & 0xff00) >> 8) - ((entryPrimary & 0xff00) >> 8);
        int primaryRed = ((primary & 0xff0000) >> 16) - ((entryPrimary & 0xff0000) >> 16);
        int containerBlue = (container & 0xff) - (entryContainer & 0xff);
        int containerGreen = ((container & 0xff00) >> 8) - ((entryContainer & 0xff00) >> 8);
        int containerRed = ((container & 0xff0000) >> 16) - ((entryContainer & 0xff0000) >> 16);
        // Each channel difference is at most 255, so the six squares sum to at most 390150 and
        // cannot overflow an int.
        return Math.sqrt(
                primaryBlue * primaryBlue
                        + primaryGreen * primaryGreen
                        + primaryRed * primaryRed
                        + containerBlue * containerBlue
                        + containerGreen * containerGreen
                        + containerRed * containerRed);
    }

    /**
     * Holder class for the lazily created single instance returned by getInstance.
     */
    private static class InstanceHolder {
        private static final OrgBranding INSTANCE = new OrgBranding();
    }

    /**
     * Derives the dark-theme primary and container colors from the branding color and picks the
     * darkThemeTable row closest to both by colorDistance; only the style resource of that row is
     * kept.
     */
    private void updateDarkThemeRes(int primaryColor) {
        ColorVariant primaryColorSet = ColorVariant.forDarkTheme(primaryColor);

        int minIndex = -1;
        double minDistance = Double.MAX_VALUE;

        // A linear scan over every row; the table is fixed, so the cost does not grow with input.
        for (int index = 0; index < darkThemeTable.length; ++index) {
            int[] entry = darkThemeTable[index];

            double distance = colorDistance(primaryColorSet.getPrimary(), entry[1],
                    primaryColorSet.getPrimaryContainer(), entry[2]);
            // Strict comparison keeps the earliest row when two rows are equally close.
            if (distance < minDistance) {
                minDistance = distance;
                minIndex = index;
            }
        }
        // Column 0 of each row is the style resource; columns 1 and 2 are only used for matching.
        darkThemeRes = darkThemeTable[minIndex][0];

        Log.d("OrgBranding", "updateThemeResDark: minDist={}, themeName={}", minDistance, MEPClient.getApplicationContext().getResources().getResourceName(darkThemeRes));
    }

    /**
     * Same nearest-row search as updateDarkThemeRes, but with the light-theme color variant and
     * lightThemeTable.
     */
    private void updateLightThemeRes(int primaryColor) {
        ColorVariant primaryColorSet = ColorVariant.forLightTheme(primaryColor);

        int minIndex = -1;
        double minDistance = Double.MAX_VALUE;

        // Scans every light row, keeping the earliest one at the smallest distance.
        for (int index = 0; index < lightThemeTable.length; ++index) {
            int[] entry = lightThemeTable[index];

            double distance = colorDistance(primaryColorSet.getPrimary(), entry[1],
                    primaryColorSet.getPrimaryContainer(), entry[2]);
            if (distance < minDistance) {
                minDistance = distance;
                minIndex = index;
            }
        }
        lightThemeRes = lightThemeTable[minIndex][0];

        Log.d("OrgBranding", "updateThemeResLight: minDist={}, themeName={}", minDistance, MEPClient.getApplicationContext().getResources().getResourceName(lightThemeRes));
    }

    /**
     * Returns the theme whose colors are nearest to the branding color, for the current light/dark mode.
     */
    public int getThemeRes(Context context) {
        // getBrandingColor2 may also write the branding color to preferences as a side effect.
        int newPrimaryColor = getBrandingColor2();
        Log.d("OrgBranding", "getThemeRes: oldPrimaryColor={}, newPrimaryColor={}", lastPrimaryColor, newPrimaryColor);
        // Both themes are recomputed together only when the color changes. Example: calls with X,
        // X, then Y compute on the first and third call only.
        if (!themeResComputed || newPrimaryColor != lastPrimaryColor) {
            themeResComputed = true;
            lastPrimaryColor = newPrimaryColor;
            updateLightThemeRes(newPrimaryColor);
            updateDarkThemeRes(newPrimaryColor);
        }
        // The mode is checked on every call, so switching between light and dark needs no
        // recomputation.
        if (DialogUtils.isDarkMode(AppContext.getAppContext())) {
            return darkThemeRes;
        }
        return lightThemeRes;
    }

    /**
     * Returns the client term tag, or "Client" when branding is default, there is no interactor,
     * or the setting yields null.
     */
    public String getClientTerm() {
        String tagValue = null;
        if (!isDefaultBranding && wordingInteractor != null) {
            tagValue = wordingInteractor.getStringSetting("B_Term_Set_Client", null);
            Log.d("OrgBranding", "getClientTerm(), tag value: {}", tagValue);
        }
        // Only null falls back to the built-in term; an empty string from the interactor is
        // returned as is.
        return tagValue != null ? tagValue : "Client";
    }

    /**
     * Same rules as getClientTerm, with the internal term tag and "Internal" as the fallback.
     */
    public String getInternalTerm() {
        String tagValue = null;
        if (!isDefaultBranding && wordingInteractor != null) {
            tagValue = wordingInteractor.getStringSetting("B_Term_Set_Internal", null);
            Log.d("OrgBranding", "getInternalTerm(), tag value: {}", tagValue);
        }
        return tagValue != null ? tagValue : "Internal";
    }

    /**
     * Since && binds tighter than ||, branding is off when the default flag is set, or when the
     * layout is a tablet and tablet branding is disabled.
     */
    private boolean isBrandingDisabled() {
        return isDefaultBranding || isTabletLayout() && !DeviceInfo.isTabletBrandingEnabled();
    }

    /**
     * Picks the background color in this order: in dark mode the dark-mode tag, then the mobile
     * tag, then the general tag, and finally the branding color. Only colors not taken from the
     * dark-mode tag are converted to the dark variant's primary in dark mode.
     */
    public int getNewBrandingBackgroundColor() {
        int result;
        String newBrandingColor = null;
        if (isBrandingDisabled() || wordingInteractor == null) {
            newBrandingColor = null;
        } else {
            // The dark-mode tag is tried first so that an organization can give dark mode its own
            // color.
            boolean darkMode = DialogUtils.isDarkMode(AppContext.getAppContext());
            if (darkMode) {
                newBrandingColor = wordingInteractor.getStringSetting("B_Branding_Background_Color_Dark_Mode", "");
                if (!TextUtils.isEmpty(newBrandingColor)) {
                    // Returned directly, so this color skips the dark-variant conversion at the
                    // end of the method.
                    return parseColorOrDefault(newBrandingColor, AppContext.getColor(R.color.branding_color));
                }
            }
            // The mobile-specific tag wins over the general one; both are also read in dark mode
            // when no dark-mode tag is set.
            newBrandingColor = wordingInteractor.getStringSetting("B_Branding_Mobile_Background_Color", "");
            if (TextUtils.isEmpty(newBrandingColor)) {
                newBrandingColor = wordingInteractor.getStringSetting("B_Branding_Background_Color", "");
            }
            Log.d("OrgBranding", "getNewBrandingColor(), tag value: {}", newBrandingColor);
        }
        // No tag means the branding color is used, which may be the feature-flag override.
        if (TextUtils.isEmpty(newBrandingColor)) {
            result = getBrandingColor2();
        } else {
            result = parseColorOrDefault(newBrandingColor, AppContext.getColor(R.color.branding_color));
        }
        // Example: with no tags in dark mode, the branding color is mapped to the primary of its
        // dark variant.
        if (DialogUtils.isDarkMode(AppContext.getAppContext())) {
            result = ColorVariant.forDarkTheme(result).getPrimary();
        }
        return result;
    }

    /**
     * Resolves the branding color in this order: feature-flag override, B_Branding_Color tag,
     * branding_color resource. The resolved color is cached in brandingColor and written to
     * preferences when it changes.
     */
    public int getBrandingColor2() {
        {
            // The override is returned without touching brandingColor or the stored preference.
            Integer overrideColor = getOverrideColor();
            if (overrideColor != null) {
                return overrideColor;
            }
        }
        String tagValue = null;
        if (!isBrandingDisabled() && wordingInteractor != null) {
            tagValue = wordingInteractor.getStringSetting("B_Branding_Color", "");
            Log.d("OrgBranding", "getBrandingColor(), tag value: {}", tagValue);
        }
        int c;
        // An empty or unreadable tag, including the disabled case where tagValue stays null,
        // selects the resource color.
        if (TextUtils.isEmpty(tagValue)) {
            c = AppContext.getColor(R.color.branding_color);
        } else {
            // A tag that fails to parse yields the previous brandingColor, which is 0 before any
            // color has been resolved.
            c = parseColorOrDefault(tagValue, brandingColor);
        }
        // Preferences are written only on change. The value is stored as a decimal int, so opaque
        // black 0xFF000000 is saved as "-16777216".
        if (c != brandingColor) {
            brandingColor = c;
            PreferenceStore.put(AppContext.getAppContext(), "PREF_KEY_BRANDING_COLOR", String.valueOf(brandingColor));
        }
        return brandingColor;
    }

    /**
     * Returns 0, which as an ARGB int is fully transparent black; the foreground getters use it as
     * their fallback.
     */
    public int getDefaultColor() {
        return 0;
    }


    /**
     * Picks the foreground color. In dark mode a dark-mode tag is parsed and returned; otherwise
     * the color is the onPrimary of the dark variant of the background color. In light mode the
     * mobile tag, then the general tag, is used, with getDefaultColor as the fallback.
     */
    public int getNewBrandingForegroundColor() {

        boolean darkMode = DialogUtils.isDarkMode(AppContext.getAppContext());
        String newBrandingColor = null;
        if (!isBrandingDisabled() && wordingInteractor != null) {
            // In dark mode the mobile and general foreground tags are never read.
            if (darkMode) {
                newBrandingColor = wordingInteractor.getStringSetting("B_Branding_Foreground_Color_Dark_Mode", "");
                if (!TextUtils.isEmpty(newBrandingColor)) {
                    return parseColorOrDefault(newBrandingColor, getDefaultColor());
                }
            } else {
                newBrandingColor = wordingInteractor.getStringSetting("B_Branding_Mobile_Foreground_Color", "");
                if (TextUtils.isEmpty(newBrandingColor)) {
                    newBrandingColor = wordingInteractor.getStringSetting("B_Branding_Foreground_Color", "");
                }
            }
            Log.d("OrgBranding", "getNewBrandingFgColor(), tag value: {}", newBrandingColor);
        }
        // Reached in dark mode when there is no dark-mode tag or branding is off, so the text
        // color follows the resolved background color.
        if (darkMode) {
            return ColorVariant.forDarkTheme(getNewBrandingBackgroundColor()).getOnPrimary();
        } else {
            // An empty tag and a tag that fails to parse both yield getDefaultColor.
            return TextUtils.isEmpty(newBrandingColor) ? getDefaultColor() : parseColorOrDefault(newBrandingColor, getDefaultColor());
        }
    }

    /**
     * Picks the incoming message background from the mode-specific tag, with dark mode falling
     * back to the light tag. An empty result returns the mode's resource color; a parsed color is
     * cached in incomingBgColor.
     */
    public int getIncomingBackgroundColor() {
        boolean darkMode = DialogUtils.isDarkMode(AppContext.getAppContext());
        // The setting names are spelled "Incomming" as shown; they must match the stored names
        // exactly.
        String tag = darkMode ? "B_Incomming_Msg_BgColor_Dark_Mode" : "B_Incomming_Msg_BgColor";
        if (!isBrandingDisabled() && wordingInteractor != null) {
            String newColor = wordingInteractor.getStringSetting(tag, "");
            // Dark mode falls back to the light-mode tag before using the resource color.
            if (darkMode && TextUtils.isEmpty(newColor)) {
                newColor = wordingInteractor.getStringSetting("B_Incomming_Msg_BgColor", "");
            }
            Log.d("OrgBranding", "getIncomingBackgroundColor(), tag value: {}", newColor);
            // This return leaves the cached field unchanged, so a later disabled call in light
            // mode still returns the last parsed color.
            if (TextUtils.isEmpty(newColor)) {
                return darkMode ? AppContext.getColor(R.color.incoming_message_bg_dark) : AppContext.getColor(R.color.incoming_message_bg);
            } else {
                // A parse failure keeps the previously cached color as the result.
                incomingBgColor = parseColorOrDefault(newColor, incomingBgColor);
            }
        }
        // When branding is off or there is no interactor, dark mode gets the dark resource color
        // and light mode the cached field, which starts as the light-mode resource color.
        return darkMode && (isBrandingDisabled() || wordingInteractor == null)
                ? AppContext.getColor(R.color.incoming_message_bg_dark) : incomingBgColor;
    }

    /**
     * Same rules as getIncomingBackgroundColor, with the outgoing tags, resources and cached
     * field.
     */
    public int getOutgoingBackgroundColor() {
        // Same flow as the incoming color, except that tags and resources use the outgoing names
        // and the cache is outgoingBgColor.
        boolean darkMode = DialogUtils.isDarkMode(AppContext.getAppContext());
        String tag = darkMode ? "B_Outgoing_Msg_BgColor_Dark_Mode" : "B_Outgoing_Msg_BgColor";
        if (!isBrandingDisabled() && wordingInteractor != null) {
            String newColor = wordingInteractor.getStringSetting(tag, "");
            if (darkMode && TextUtils.isEmpty(newColor)) {
                newColor = wordingInteractor.getStringSetting("B_Outgoing_Msg_BgColor", "");
            }
            Log.d("OrgBranding", "getOutgoingBackgroundColor(), tag value: {}", newColor);
            // Returns the resource color without updating outgoingBgColor.
            if (TextUtils.isEmpty(newColor)) {
                return darkMode ? AppContext.getColor(R.color.outgoing_message_bg_dark) : AppContext.getColor(R.color.outgoing_message_bg);
            } else {
                // A parse failure keeps the previously cached color.
                outgoingBgColor = parseColorOrDefault(newColor, outgoingBgColor);
            }
        }
        return darkMode && (isBrandingDisabled() || wordingInteractor == null)
                ? AppContext.getColor(R.color.outgoing_message_bg_dark) : outgoingBgColor;
    }

    public ColorFilter getColorFilter() {
        return null;
    }

    public ColorFilter getBackgroundColorFilter() {
        return null;
    }

    /**
     * Reports whether any background tag is set, without checking isBrandingDisabled. The mobile
     * tag is checked first, then the dark-mode tag in dark mode or the general tag in light mode.
     */
    public boolean hasNewBrandingBackgroundColor() {
        if (wordingInteractor == null) {
            Log.w("OrgBranding", "hasNewBrandingColor: invalid interactor!");
            return false;
        }
        String cachedBrandingColor = null;
        // The initial null assignment is replaced here whenever the method gets this far.
        cachedBrandingColor = wordingInteractor.getStringSetting("B_Branding_Mobile_Background_Color", "");
        // In dark mode, the general background tag alone does not make this return true.
        if (TextUtils.isEmpty(cachedBrandingColor)) {
            cachedBrandingColor = wordingInteractor.getStringSetting(DialogUtils.isDarkMode(AppContext.getAppContext()) ? "B_Branding_Background_Color_Dark_Mode" : "B_Branding_Background_Color", "");
        }
        if (TextUtils.isEmpty(cachedBrandingColor)) {
            return false;
        }
        return true;
    }

    /**
     * Same checks as hasNewBrandingBackgroundColor, with the foreground tag names.
     */
    public boolean hasNewBrandingForegroundColor() {
        if (wordingInteractor == null) {
            Log.w("OrgBranding", "hasNewBrandingFgColor: invalid interactor!");
            return false;
        }
        String cachedBrandingColor = null;
        cachedBrandingColor = wordingInteractor.getStringSetting("B_Branding_Mobile_Foreground_Color", "");
        if (TextUtils.isEmpty(cachedBrandingColor)) {
            // In dark mode only the dark-mode foreground tag is checked after the mobile one; the
            // general foreground tag is not.
            cachedBrandingColor = wordingInteractor.getStringSetting(DialogUtils.isDarkMode(AppContext.getAppContext()) ? "B_Branding_Foreground_Color_Dark_Mode" : "B_Branding_Foreground_Color", "");
        }
        if (TextUtils.isEmpty(cachedBrandingColor)) {
            return false;
        }
        return true;
    }

}

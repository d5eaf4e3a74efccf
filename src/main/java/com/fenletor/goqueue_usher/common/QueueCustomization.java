/*
 * Holds the app's colour, theme and ticket-text settings in one shared instance that the getters
 * hand out. setQueueCustomization first checks a JSON object against a schema bundled with the
 * app, picking the beta or standard schema by build flag. If the check passes, it copies each
 * field into the instance fields. If the check fails, cannot run, or any read throws, every field
 * is overwritten with built-in defaults, and the queue group lists get one entry per queue type
 * from QueueConfig, or ten. Before the first call, the getters return null, false or zero.
 */
package com.fenletor.goqueue_usher.common;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.fge.jackson.JsonLoader;
import com.github.fge.jsonschema.core.report.ProcessingReport;
import com.github.fge.jsonschema.main.JsonSchema;
import com.github.fge.jsonschema.main.JsonSchemaFactory;
import com.fenletor.goqueue_usher.BuildConfig;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueueCustomization {

    /**
     * Created lazily by getInstance and never replaced, so every caller shares the same settings.
     */
    private static QueueCustomization instance = null;

    /**
     * volatile, so a value written on the loading thread is seen by readers on other threads.
     * setQueueCustomization sets it true at the end of each call that returns, whether the JSON or
     * the defaults were used, so it means "values are set" rather than "the JSON was applied".
     */
    private volatile boolean configLoadSuccess = false;

    private static final String TAG = QueueCustomization.class.getSimpleName();
    // notification menu
    private static String KEY_globalCustomization_menuitemcalled = "menu_item_called";
    /**
     * JSON property names. Several are reused at different depths: "background" and "font" are
     * read at the top level, in each queue group item, and inside the calendar and booking list
     * objects. "list" names both the booking list object and the adapter font inside it.
     */
    private static String KEY_globalCustomization_queuegroup = "queue_group";
    private static String KEY_globalCustomization_buttons_default = "buttons_default";
    private static String KEY_globalCustomization_button_selected = "button_selected";
    private static String KEY_globalCustomization_booking = "booking";
    private static String KEY_globalCustomization_calendar = "calendar";
    private static String KEY_globalCustomization_arrow = "arrow";
    private static String KEY_globalCustomization_disabled = "disabled";
    private static String KEY_globalCustomization_standard = "standard";
    private static String KEY_globalCustomization_selected = "selected";
    private static String KEY_globalCustomization_hasEvents = "hasEvents";
    private static String KEY_globalCustomization_fullBook = "fullBook";
    private static String KEY_globalCustomization_list = "list";
    private static String KEY_globalCustomization_column = "column";
    private static String KEY_globalCustomization_default = "default";
    private static String KEY_globalCustomization_arrived = "arrived";
    private static String KEY_globalCustomization_cancelled = "cancelled";
    private static String KEY_globalCustomization_no_show = "noShow";
    private static String KEY_globalCustomization_background = "background";
    private static String KEY_globalCustomization_font = "font";
    private static String KEY_globalCustomization_ticket = "ticket";
    /**
     * Read with getInt inside the ticket object. The other ticket keys are read as strings.
     */
    private static String KEY_globalCustomization_ticketHeight = "height";
    private static String KEY_globalCustomization_ticketAlertHeight = "alertHeight";
    private static String KEY_globalCustomization_ticketNoZh = "ticketNoZh";
    private static String KEY_globalCustomization_ticketNoEn = "ticketNoEn";
    private static String KEY_globalCustomization_numOfPplZh = "numOfPplZh";
    private static String KEY_globalCustomization_numOfPplEn = "numOfPplEn";
    private static String KEY_globalCustomization_alertZh = "alertZh";
    private static String KEY_globalCustomization_alertEn = "alertEn";
    private static String KEY_globalCustomization_expiredZh = "expiredZh";
    private static String KEY_globalCustomization_expiredEn = "expiredEn";
    private static String KEY_globalCustomization_theme = "theme";

    // notification menu
    private String menuItemCalledBG;
    private String menuItemCalledFont;
    private boolean menuItemCalledThemeDark;
    // queue group
    private List<String> queueGroupBG = new ArrayList<>();
    /**
     * The three queue group lists run in parallel, with index i for the i-th entry of the
     * queue_group array. They are cleared and refilled together, so they have equal length after
     * each call that returns.
     */
    private List<String> queueGroupFont = new ArrayList<>();
    private List<Boolean> queueGroupThemeDark = new ArrayList<>();
    // buttons
    private String buttonsDefaultBG;
    private String buttonsDefaultFont;
    private String buttonSelectedBG;
    private String buttonSelectedFont;
    // calendar
    private String calendarDisabledFont;
    private String calendarStandardFont;
    private String calendarSelectedFont;
    private String calendarHasEventsBackground;
    private String calendarFullBookBackground;
    private String calendarSelectedBackground;
    private String calendarArrowColor;
    // booking list
    private String listColumnFont;
    private String listAdapterFont;
    private boolean listAdapterThemeDark;
    private String listDefaultBackground;
    private String listArrivedBackground;
    private String listCancelledBackground;
    private String listNoShowBackground;
    // background
    private String background;
    private String font;
    private boolean themeDark;
    // ticket
    private int ticketHeight;
    /**
     * Defaults are 460 and 110 when the JSON is not used.
     */
    private int ticketAlertHeight;
    private String ticketNoZh;
    private String ticketNoEn;
    private String numOfPplZh;
    private String numOfPplEn;
    private String alertZh;
    private String alertEn;
    private String expiredZh;
    private String expiredEn;

    /**
     * synchronized, so two threads calling at once cannot each create an instance.
     */
    public synchronized static QueueCustomization getInstance() {

        if (instance == null)
            instance = new QueueCustomization();
        return instance;
    }

    public boolean isConfigLoadSuccess() {
        return configLoadSuccess;
    }

    /**
     * Overrides the flag. The next setQueueCustomization call sets it true again.
     */
    public void setConfigLoadSuccess(boolean configLoadSuccess) {
        this.configLoadSuccess = configLoadSuccess;
    }

    /**
     * Fills every setting from json or, failing that, from defaults. context is used to open the
     * schema asset and to write the error log. A null json makes json.toString() throw inside the
     * first try, which leaves the report null, so the defaults are used. The method is not
     * synchronized, so calls running at the same time would interleave on the shared lists.
     */
    public void setQueueCustomization(Context context, JSONObject json) {

        ProcessingReport report = null;

        // A value of -1 means the queue_group array was never read. The default block then takes
        // the count from elsewhere instead of from the JSON.
        int queueLength = -1;

        // Set only when this call parses every required field from json.
        boolean parsed = false;

        // Cleared first so the parse loop starts empty and does not append to the previous call's
        // entries.
        queueGroupBG.clear();
        queueGroupFont.clear();
        queueGroupThemeDark.clear();
        try {

            JsonSchemaFactory factory = JsonSchemaFactory.byDefault();

            InputStream is;
            // The build flag decides which bundled schema the input must satisfy.
            if (BuildConfig.betaFunctions)
                is = context.getAssets().open("schema_customization_beta.json");
            else
                is = context.getAssets().open("schema_customization.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            String schema_string = new String(buffer, "UTF-8");

            JsonNode schemaNode = JsonLoader.fromString(schema_string);
            JsonSchema jsonSchema = factory.getJsonSchema(schemaNode);

            // The org.json object is turned into text and read back with Jackson, because the
            // validator works on JsonNode.
            report = jsonSchema.validate(JsonLoader.fromString(json.toString()));

            Log.d(TAG, report.toString());
        } catch (Exception e) {
            // A missing asset, a bad schema or a null json all land here and leave report null.
            // Then neither the parse nor the error log runs, and only the defaults apply.
            e.printStackTrace();
        }

        // Fields are read only when the schema accepts the input. Each read below still throws if
        // a key is absent or has the wrong type, and that also ends in the defaults.
        if (report != null && report.isSuccess()) {
            try {
                JSONArray queuetype_json_list = json.getJSONArray(KEY_globalCustomization_queuegroup);

                // Recorded before the loop, so a failure partway through still sizes the defaults
                // from the JSON. For example, in a three-item array whose second item lacks
                // "font", queueLength is 3, the read throws, and the defaults give 3 grey entries.
                queueLength = queuetype_json_list.length();

                for (int i = 0; i < queuetype_json_list.length(); i++) {
                    JSONObject json_item = queuetype_json_list.getJSONObject(i);

                    queueGroupBG.add(json_item.getString(KEY_globalCustomization_background));
                    queueGroupFont.add(json_item.getString(KEY_globalCustomization_font));
                    // String.matches needs the whole string to match, so "dark" gives true while
                    // "Dark" or "darker" give false. The same test is used for every theme flag
                    // below.
                    queueGroupThemeDark.add(json_item.getString(KEY_globalCustomization_theme).matches("dark"));
                }

                JSONObject menu_item_called = json.getJSONObject(KEY_globalCustomization_menuitemcalled);
                menuItemCalledBG = menu_item_called.getString(KEY_globalCustomization_background);
                menuItemCalledFont = menu_item_called.getString(KEY_globalCustomization_font);
                menuItemCalledThemeDark = menu_item_called.getString(KEY_globalCustomization_theme).matches("dark");

                JSONObject buttons_default = json.getJSONObject(KEY_globalCustomization_buttons_default);
                buttonsDefaultBG = buttons_default.getString(KEY_globalCustomization_background);
                buttonsDefaultFont = buttons_default.getString(KEY_globalCustomization_font);

                JSONObject button_selected = json.getJSONObject(KEY_globalCustomization_button_selected);
                buttonSelectedBG = button_selected.getString(KEY_globalCustomization_background);
                buttonSelectedFont = button_selected.getString(KEY_globalCustomization_font);

                // booking is optional. When it is absent, optJSONObject gives null and the
                // calendar and list fields keep their previous values, which are null if no
                // earlier call set them.
                JSONObject bookingObj = json.optJSONObject(KEY_globalCustomization_booking);
                if (bookingObj != null) {
                    // Once booking is present, calendar and list and all their inner keys are
                    // required. Any missing one throws, and every field falls back to the
                    // defaults.
                    JSONObject calendarObj = bookingObj.getJSONObject(KEY_globalCustomization_calendar);
                    JSONObject calendarFontsObj = calendarObj.getJSONObject(KEY_globalCustomization_font);
                    calendarDisabledFont = calendarFontsObj.getString(KEY_globalCustomization_disabled);
                    calendarStandardFont = calendarFontsObj.getString(KEY_globalCustomization_standard);
                    calendarSelectedFont = calendarFontsObj.getString(KEY_globalCustomization_selected);
                    JSONObject calendarBackgroundObj = calendarObj.getJSONObject(KEY_globalCustomization_background);
                    calendarHasEventsBackground = calendarBackgroundObj.getString(KEY_globalCustomization_hasEvents);
                    calendarFullBookBackground = calendarBackgroundObj.getString(KEY_globalCustomization_fullBook);
                    calendarSelectedBackground = calendarBackgroundObj.getString(KEY_globalCustomization_selected);
                    calendarArrowColor = calendarObj.getString(KEY_globalCustomization_arrow);

                    JSONObject bookingListObj = bookingObj.getJSONObject(KEY_globalCustomization_list);
                    JSONObject bookingListFontsObj = bookingListObj.getJSONObject(KEY_globalCustomization_font);
                    listColumnFont = bookingListFontsObj.getString(KEY_globalCustomization_column);
                    // Here the "list" key is read inside list.font and gives the adapter font.
                    listAdapterFont = bookingListFontsObj.getString(KEY_globalCustomization_list);
                    listAdapterThemeDark = bookingListFontsObj.getString(KEY_globalCustomization_theme).matches("dark");
                    JSONObject bookingListBackgroundsObj = bookingListObj.getJSONObject(KEY_globalCustomization_background);
                    listDefaultBackground = bookingListBackgroundsObj.getString(KEY_globalCustomization_default);
                    listArrivedBackground = bookingListBackgroundsObj.getString(KEY_globalCustomization_arrived);
                    listCancelledBackground = bookingListBackgroundsObj.getString(KEY_globalCustomization_cancelled);
                    listNoShowBackground = bookingListBackgroundsObj.getString(KEY_globalCustomization_no_show);
                }

                // The top-level background, font and theme sit beside the nested objects, not
                // inside them.
                background = json.getString(KEY_globalCustomization_background);
                font = json.getString(KEY_globalCustomization_font);
                themeDark = json.getString(KEY_globalCustomization_theme).matches("dark");

                JSONObject ticket = json.getJSONObject(KEY_globalCustomization_ticket);
                ticketHeight = ticket.getInt(KEY_globalCustomization_ticketHeight);
                ticketAlertHeight = ticket.getInt(KEY_globalCustomization_ticketAlertHeight);
                ticketNoZh = ticket.getString(KEY_globalCustomization_ticketNoZh);
                ticketNoEn = ticket.getString(KEY_globalCustomization_ticketNoEn);
                numOfPplZh = ticket.getString(KEY_globalCustomization_numOfPplZh);
                numOfPplEn = ticket.getString(KEY_globalCustomization_numOfPplEn);
                alertZh = ticket.getString(KEY_globalCustomization_alertZh);
                alertEn = ticket.getString(KEY_globalCustomization_alertEn);
                expiredZh = ticket.getString(KEY_globalCustomization_expiredZh);
                expiredEn = ticket.getString(KEY_globalCustomization_expiredEn);

                // Reached only if every required field parsed. Any exception above skips it and
                // leaves parsed false.
                parsed = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (report != null) {
            String errorMessage = report.toString();
            // When the schema rejects the input, the report text goes to the app's error log
            // before the defaults are applied.
            LogWriter.getInstance().appendErrorToLog(context, errorMessage, false);
        }

        // The defaults are written only when this call did not parse the json fully. They replace
        // every field, including ones the partial parse above may already have set.
        if (!parsed) {
            // queueLength is still -1 when validation failed or getJSONArray threw. The count then
            // comes from QueueConfig if that has loaded: for example, 4 queue types give 4
            // entries. Otherwise it is 10.
            if (queueLength == -1) {
                if (QueueConfig.getInstance().isConfigLoadSuccess())
                    queueLength = QueueConfig.getInstance().getQueueTypeList().size();
                else
                    queueLength = 10;
            }
            // Cleared again to drop any entries a failed parse added before throwing.
            queueGroupBG.clear();
            queueGroupFont.clear();
            queueGroupThemeDark.clear();
            for (int i = 0; i < queueLength; i++) {
                queueGroupBG.add("#747474");
                queueGroupFont.add("#FFFFFF");
                queueGroupThemeDark.add(false);
            }

            // From here on, each field gets a fixed value, so no value from a partial parse
            // survives.
            menuItemCalledBG = "#00FF00";
            menuItemCalledFont = "#000000";
            menuItemCalledThemeDark = true;

            buttonsDefaultBG = "#747474";
            buttonsDefaultFont = "#FFFFFF";

            buttonSelectedBG = "#FFFF00";
            buttonSelectedFont = "#000000";

            calendarDisabledFont = "#747474";
            calendarStandardFont = "#000000";
            calendarSelectedFont = "#FFFFFF";
            calendarHasEventsBackground = "#C90000";
            calendarFullBookBackground = "#00C900";
            calendarSelectedBackground = "#747474";
            calendarArrowColor = "#000000";

            listColumnFont = "#000000";
            listAdapterFont = "#FFFFFF";
            listAdapterThemeDark = false;
            listDefaultBackground = "#747474";
            listArrivedBackground = "#00FF00";
            listCancelledBackground = "#C90000";
            listNoShowBackground = "#747474";

            background = "#FFFFFF";
            font = "#000000";
            themeDark = true;

            ticketHeight = 460;
            ticketAlertHeight = 110;
            ticketNoZh = "輪候號碼";
            ticketNoEn = "Ticket number";
            numOfPplZh = "人數$位";
            numOfPplEn = "No. of People: $";
            alertZh = "客人必須待過半數人到齊後方可入座";
            alertEn = "Party will be seated when\r\nat least half members have\r\narrived";
            expiredZh = "如所持票之號碼已過五個號碼, \n請重新輪候。";
            expiredEn = "Number will still be\nvalid up till 5 places later,\nafter that please take another ticket.";
        }

        // Runs on both paths, so callers cannot use this flag to tell parsed values from defaults.
        configLoadSuccess = true;
    }

    public String getMenuItemCalledBG() {
        return menuItemCalledBG;
    }

    public String getMenuItemCalledFont() {
        return menuItemCalledFont;
    }

    public boolean getMenuItemCalledThemeDark() {
        return menuItemCalledThemeDark;
    }

    /**
     * Returns the live list itself, so a holder sees it cleared and refilled by the next
     * setQueueCustomization call. The same holds for the other two list getters.
     */
    public List<String> getQueueGroupBG() {
        return queueGroupBG;
    }

    public List<String> getQueueGroupFont() {
        return queueGroupFont;
    }

    public List<Boolean> getQueueGroupThemeDark() {
        return queueGroupThemeDark;
    }

    public String getButtonsDefaultBG() {
        return buttonsDefaultBG;
    }

    public String getButtonsDefaultFont() {
        return buttonsDefaultFont;
    }

    public String getButtonSelectedBG() {
        return buttonSelectedBG;
    }

    public String getButtonSelectedFont() {
        return buttonSelectedFont;
    }

    public String getCalendarDisabledFont() {
        return calendarDisabledFont;
    }

    public String getCalendarStandardFont() {
        return calendarStandardFont;
    }

    public String getCalendarSelectedFont() {
        return calendarSelectedFont;
    }

    public String getCalendarHasEventsBackground() {
        return calendarHasEventsBackground;
    }

    public String getCalendarFullBookBackground() {
        return calendarFullBookBackground;
    }

    public String getCalendarSelectedBackground() {
        return calendarSelectedBackground;
    }

    public String getCalendarArrowColor() {
        return calendarArrowColor;
    }

    public String getListColumnFont() {
        return listColumnFont;
    }

    public String getListAdapterFont() {
        return listAdapterFont;
    }

    /**
     * True only when the booking list theme string was exactly "dark". Defaults to false.
     */
    public boolean getListAdapterThemeDark() {
        return listAdapterThemeDark;
    }

    public String getListDefaultBackground() {
        return listDefaultBackground;
    }

    public String getListArrivedBackground() {
        return listArrivedBackground;
    }

    public String getListCancelledBackground() {
        return listCancelledBackground;
    }

    public String getListNoShowBackground() {
        return listNoShowBackground;
    }

    public String getBackground() {
        return background;
    }

    public String getFont() {
        return font;
    }

    /**
     * The default is true, even though the default background is white and the font black.
     */
    public boolean getThemeDark() {
        return themeDark;
    }

    /**
     * Comes from the JSON as an int, or is 460 by default.
     */
    public int getTicketHeight() {
        return ticketHeight;
    }

    public int getTicketAlertHeight() {
        return ticketAlertHeight;
    }

    public String getTicketNoZh() {
        return ticketNoZh;
    }

    public String getTicketNoEn() {
        return ticketNoEn;
    }

    /**
     * Both default texts contain a "$" character, kept as written.
     */
    public String getNumOfPplZh() {
        return numOfPplZh;
    }

    public String getNumOfPplEn() {
        return numOfPplEn;
    }

    public String getAlertZh() {
        return alertZh;
    }

    public String getAlertEn() {
        return alertEn;
    }

    public String getExpiredZh() {
        return expiredZh;
    }

    /**
     * The default English text uses \n line breaks, while the default alertEn uses \r\n.
     */
    public String getExpiredEn() {
        return expiredEn;
    }
}

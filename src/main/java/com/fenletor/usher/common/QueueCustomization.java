/*
 * Holds the app's display customisation as one shared instance: colours for each queue group, the
 * called menu item, buttons, the booking calendar and list, and the root screen, plus printed
 * ticket texts and sizes and swipe-action colours. setQueueCustomization is the only method that
 * fills these fields. It checks a JSON object against a schema asset, copies each property into a
 * field, and reports the outcome to the given listener. When nothing has loaded yet and the
 * validator holds no report, it fills most fields with built-in defaults and still marks the load
 * as successful. The queuing and booking sections go through Gson with their own deserializers and
 * are kept as objects; everything else is read back through plain getters.
 */
package com.fenletor.usher.common;

import android.content.Context;
import android.graphics.Color;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fenletor.usher.BuildConfig;
import com.fenletor.usher.booking.BookingsCustomization;
import com.fenletor.usher.booking.BookingsCustomizationDeserializer;
import com.fenletor.usher.queue.QueuingCustomization;
import com.fenletor.usher.queue.QueuingCustomizationDeserializer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueueCustomization {
    private static final String TAG = "QueueCustomization";

    /**
     * Created on the first getInstance call; because that method is synchronized, two threads
     * cannot each build their own instance.
     */
    private static QueueCustomization instance = null;

    public static synchronized QueueCustomization getInstance() {
        if (instance == null) {
            instance = new QueueCustomization();
        }
        return instance;
    }

    /**
     * Only this flag is volatile. A thread that reads it as true also sees every field written
     * before it was set, because the flag is written last on both load paths.
     */
    private volatile boolean configLoadSuccess = false;
    public boolean isConfigLoadSuccess() {
        return configLoadSuccess;
    }
    /**
     * setQueueCustomization never clears this flag. After one successful load it stays true even
     * if a later call fails, and that later call then skips the default block.
     */
    public void setConfigLoadSuccess(boolean configLoadSuccess) {
        this.configLoadSuccess = configLoadSuccess;
    }

    /**
     * JSON property names read by setQueueCustomization. Several names repeat at different depths:
     * "background", "font" and "theme" appear on the root, on each queue group and on nested
     * objects, and "list" names both the booking list object and a colour entry inside its font
     * object.
     */
    private static String KEY_globalCustomization_queuegroup = "queue_group";
    private static String KEY_globalCustomization_menuitemcalled = "menu_item_called";
    private static String KEY_globalCustomization_theme = "theme";
    private static String KEY_globalCustomization_buttons_default = "buttons_default";
    private static String KEY_globalCustomization_button_selected = "button_selected";
    private static String KEY_globalCustomization_calendar = "calendar";
    private static String KEY_globalCustomization_font = "font";
    private static String KEY_globalCustomization_disabled = "disabled";
    private static String KEY_globalCustomization_standard = "standard";
    private static String KEY_globalCustomization_selected = "selected";
    private static String KEY_globalCustomization_background = "background";
    private static String KEY_globalCustomization_displayBackground = "displayBackground";
    private static String KEY_globalCustomization_hasEvents = "hasEvents";
    private static String KEY_globalCustomization_fullBook = "fullBook";
    private static String KEY_globalCustomization_arrow = "arrow";
    private static String KEY_globalCustomization_list = "list";
    private static String KEY_globalCustomization_column = "column";
    private static String KEY_globalCustomization_default = "default";
    private static String KEY_globalCustomization_arrived = "arrived";
    private static String KEY_globalCustomization_cancelled = "cancelled";
    private static String KEY_globalCustomization_no_show = "noShow";
    private static String KEY_globalCustomization_ticket = "ticket";
    private static String KEY_globalCustomization_ticketVersion = "ticketVersion";
    private static String KEY_globalCustomization_ticketHeight = "height";
    private static String KEY_globalCustomization_ticketAlertHeight = "alertHeight";
    private static String KEY_globalCustomization_ticketNoZh = "ticketNoZh";
    private static String KEY_globalCustomization_ticketNoEn = "ticketNoEn";
    private static String KEY_globalCustomization_queueNameFontSize = "queueNameFontSize";
    private static String KEY_globalCustomization_ticketDateFontSize = "ticketDateFontSize";
    private static String KEY_globalCustomization_ticketAddressFontSize = "ticketAddressFontSize";
    private static String KEY_globalCustomization_numOfPplZh = "numOfPplZh";
    private static String KEY_globalCustomization_numOfPplEn = "numOfPplEn";
    private static String KEY_globalCustomization_alertZh = "alertZh";
    private static String KEY_globalCustomization_alertEn = "alertEn";
    private static String KEY_globalCustomization_expiredZh = "expiredZh";
    private static String KEY_globalCustomization_expiredEn = "expiredEn";
    private static String KEY_globalCustomization_normalTextSize = "normalTextSize";
    private static String KEY_globalCustomization_normalTextSizeEn = "normalTextSizeEn";
    private static String KEY_globalCustomization_nextLineSpace = "nextLineSpace";
    private static String KEY_globalCustomization_nextSectionSpace = "nextSectionSpace";
    private static String KEY_globalCustomization_ticketNoFontSize = "ticketNoFontSize";
    private static String KEY_globalCustomization_numberOfPeopleFontSize = "numberOfPeopleFontSize";
    private static String KEY_globalCustomization_handheldExtraCuttingSpacing = "handheldExtraCuttingSpacing";

    /**
     * The queuing and booking objects are optional. When a config leaves them out, these fields
     * keep whatever an earlier call stored, or null if none did.
     */
    private static String KEY_globalCustomization_queuing = "queuing";
    private QueuingCustomization queuingCustomization;
    private static String KEY_globalCustomization_booking = "booking";
    private BookingsCustomization bookingsCustomization;

    /**
     * swipeAction must hold skip and seated objects, and each of those needs a font and a
     * background colour string.
     */
    private static String KEY_globalCustomization_swipeAction = "swipeAction";
    private static String KEY_globalCustomization_swipeAction_skip = "skip";
    private static String KEY_globalCustomization_swipeAction_seated = "seated";
    private static String KEY_globalCustomization_swipeAction_font = "font";
    private static String KEY_globalCustomization_swipeAction_background = "background";

    /**
     * Theme flags here and below are true only when the config string is exactly "dark".
     */
    private String menuItemCalledBG;
    private String menuItemCalledFont;
    private boolean menuItemCalledThemeDark;
    private List<String> queueGroupBG = new ArrayList<>();         // color string
    private List<String> queueDisplayBG = new ArrayList<>();       // color string, indexed by TicketGroup id
    private List<String> queueGroupFont = new ArrayList<>();       // color string
    /**
     * One entry per queue group, kept in step with the three colour lists above so the same index
     * describes the same group.
     */
    private List<Boolean> queueGroupThemeDark = new ArrayList<>();
    private String buttonsDefaultBG;                               // color string
    private String buttonsDefaultFont;                             // color string
    private String buttonSelectedBG;                               // color string
    private String buttonSelectedFont;                             // color string
    private String background;                                     // color string
    private String font;                                           // color string
    private boolean themeDark;                

    // calendar
    private String calendarDisabledFont;                           // color string
    private String calendarStandardFont;                           // color string
    private String calendarSelectedFont;                           // color string
    private String calendarHasEventsBackground;                    // color string
    private String calendarFullBookBackground;                     // color string
    private String calendarSelectedBackground;                     // color string
    private String calendarArrowColor;                             // color string

    // list
    private String listColumnFont;                                 // color string
    private String listAdapterFont;                                // color string
    private boolean listAdapterThemeDark;
    private String listDefaultBackground;                          // color string
    private String listArrivedBackground;                          // color string
    private String listCancelledBackground;                        // color string
    private String listNoShowBackground;                           // color string

    // ticket
    private String ticketVersion = "";
    private int ticketHeight;
    private int ticketAlertHeight;
    private String ticketNoZh;
    private String ticketNoEn;
    private int queueNameFontSize;
    private int ticketDateFontSize;
    private int ticketAddressFontSize;
    private String numOfPplZh;
    private String numOfPplEn;
    private String alertZh;
    private String alertEn;
    private String expiredZh;
    private String expiredEn;
    private int normalTextSize;
    private int normalTextSizeEn;
    private int nextLineSpace;
    private int nextSectionSpace;
    private int ticketNoFontSize;
    private int numberOfPeopleFontSize;
    private int handheldExtraCuttingSpacing;

    // Swipe actions
    private int swipeToSkipFont;
    private int swipeToSkipBackground;
    private int swipeToSeatedFont;
    private int swipeToSeatedBackground;

    private String numOfPplFieldTop;
    private String numOfPplFieldBottom;
    private String numberButtonTop;
    private String numberButtonBottom;

    /**
     * Replaces the customisation from config and reports through configValidationListener, which
     * may be null. The per-group lists are cleared, the JSON is checked against a schema asset,
     * and then it is parsed property by property. An exception while parsing stops at that
     * property, leaves earlier assignments in place, and calls error with the exception message. A
     * schema failure logs the validator report and calls error. A final block applies defaults
     * when no load has succeeded and the validator has no report.
     */
    public void setQueueCustomization(Context context, JSONObject config, ConfigHelper.ConfigValidationListener configValidationListener) {
        // -1 marks that the queue_group array was never reached, which lets the default block pick
        // the group count another way.
        int queueGroupSize = -1;
        // Cleared first so a reload does not add to the previous groups. The scalar fields are not
        // reset and keep their old values until overwritten.
        queueGroupBG.clear();
        queueDisplayBG.clear();
        queueGroupFont.clear();
        queueGroupThemeDark.clear();

        ConfigHelper.Validator validator = new ConfigHelper.Validator();
        try {
            // The beta build flag picks which schema asset is used. Any exception while opening
            // the asset or validating is only printed, and the branch taken is then decided by
            // validator.success().
            validator.setSchema(ConfigHelper.getSchema(context.getAssets().open(
                BuildConfig.betaFunctions ? "schema_customization_beta.json" : "schema_customization.json")));
            validator.setJson(config.toString());
            validator.validate();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (validator.success()) {
            try {
                // queue_group is required. Its length is recorded before the loop, so the default
                // block knows how many groups the config declared even if a later step throws.
                JSONArray queueGroup = config.getJSONArray(KEY_globalCustomization_queuegroup);
                queueGroupSize = queueGroup.length();
                for (int i = 0; i < queueGroup.length(); ++i) {
                    JSONObject group = queueGroup.getJSONObject(i);
                    queueGroupBG.add(group.getString(KEY_globalCustomization_background));
                    // displayBackground is optional and falls back to the group's background, so
                    // the two lists always grow together. For example,
                    // {"background":"#112233","font":"#FFFFFF","theme":"light"} adds "#112233" to
                    // both queueGroupBG and queueDisplayBG, and false to queueGroupThemeDark.
                    queueDisplayBG.add(group.optString(KEY_globalCustomization_displayBackground, group.getString(KEY_globalCustomization_background)));
                    queueGroupFont.add(group.getString(KEY_globalCustomization_font));
                    // String.matches needs the whole string to match the pattern, so only the
                    // exact lowercase "dark" gives true; "Dark" or "dark " give false.
                    queueGroupThemeDark.add(group.getString(KEY_globalCustomization_theme).matches("dark"));
                }

                JSONObject menuItem = config.getJSONObject(KEY_globalCustomization_menuitemcalled);
                menuItemCalledBG = menuItem.getString(KEY_globalCustomization_background);
                menuItemCalledFont = menuItem.getString(KEY_globalCustomization_font);
                menuItemCalledThemeDark = menuItem.getString(KEY_globalCustomization_theme).matches("dark");

                JSONObject buttonsDefault = config.getJSONObject(KEY_globalCustomization_buttons_default);
                buttonsDefaultBG = buttonsDefault.getString(KEY_globalCustomization_background);
                buttonsDefaultFont = buttonsDefault.getString(KEY_globalCustomization_font);
                JSONObject buttonSelected = config.getJSONObject(KEY_globalCustomization_button_selected);
                buttonSelectedBG = buttonSelected.getString(KEY_globalCustomization_background);
                buttonSelectedFont = buttonSelected.getString(KEY_globalCustomization_font);

                // optJSONObject returns null when the key is absent or holds something other than
                // an object, so Gson runs only on a real object. The object is turned back into
                // text because Gson reads JSON strings, not org.json objects.
                JSONObject queuing = config.optJSONObject(KEY_globalCustomization_queuing);
                if (queuing != null) {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.registerTypeAdapter(QueuingCustomization.class, new QueuingCustomizationDeserializer());
                    Gson customDeserializer = gsonBuilder.create();
                    queuingCustomization = customDeserializer.fromJson(queuing.toString(), QueuingCustomization.class);
                }

                // When booking exists, its calendar and list objects are required. getJSONObject
                // throws if either is missing, which sends the load to the error path after
                // bookingsCustomization has already been replaced.
                JSONObject booking = config.optJSONObject(KEY_globalCustomization_booking);
                if (booking != null) {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.registerTypeAdapter(BookingsCustomization.class, new BookingsCustomizationDeserializer());
                    Gson customDeserializer = gsonBuilder.create();
                    bookingsCustomization = customDeserializer.fromJson(booking.toString(), BookingsCustomization.class);

                    // booking.calendar holds three font colours (disabled, standard, selected),
                    // three background colours (hasEvents, fullBook, selected) and one arrow
                    // colour.
                    JSONObject calendar = booking.getJSONObject(KEY_globalCustomization_calendar);
                    JSONObject calendarFont = calendar.getJSONObject(KEY_globalCustomization_font);
                    calendarDisabledFont = calendarFont.getString(KEY_globalCustomization_disabled);
                    calendarStandardFont = calendarFont.getString(KEY_globalCustomization_standard);
                    calendarSelectedFont = calendarFont.getString(KEY_globalCustomization_selected);
                    JSONObject calendarBackground = calendar.getJSONObject(KEY_globalCustomization_background);
                    calendarHasEventsBackground = calendarBackground.getString(KEY_globalCustomization_hasEvents);
                    calendarFullBookBackground = calendarBackground.getString(KEY_globalCustomization_fullBook);
                    calendarSelectedBackground = calendarBackground.getString(KEY_globalCustomization_selected);
                    calendarArrowColor = calendar.getString(KEY_globalCustomization_arrow);

                    JSONObject list = booking.getJSONObject(KEY_globalCustomization_list);
                    JSONObject listFont = list.getJSONObject(KEY_globalCustomization_font);
                    listColumnFont = listFont.getString(KEY_globalCustomization_column);
                    // The list font colour is read from a key also named "list", inside
                    // booking.list.font.
                    listAdapterFont = listFont.getString(KEY_globalCustomization_list);
                    listAdapterThemeDark = listFont.getString(KEY_globalCustomization_theme).matches("dark");
                    JSONObject listBackground = list.getJSONObject(KEY_globalCustomization_background);
                    listDefaultBackground = listBackground.getString(KEY_globalCustomization_default);
                    listArrivedBackground = listBackground.getString(KEY_globalCustomization_arrived);
                    listCancelledBackground = listBackground.getString(KEY_globalCustomization_cancelled);
                    listNoShowBackground = listBackground.getString(KEY_globalCustomization_no_show);
                }

                // The root background, font and theme are read after the optional sections, so a
                // failure inside booking leaves these at their previous values.
                background = config.getString(KEY_globalCustomization_background);
                font = config.getString(KEY_globalCustomization_font);
                themeDark = config.getString(KEY_globalCustomization_theme).matches("dark");

                //ticket
                JSONObject ticket = config.getJSONObject(KEY_globalCustomization_ticket);
                // optString returns an empty string when ticketVersion is missing. The ticket
                // texts and both heights use get methods and are required.
                ticketVersion = ticket.optString(KEY_globalCustomization_ticketVersion);
                ticketHeight = ticket.getInt(KEY_globalCustomization_ticketHeight);
                ticketAlertHeight = ticket.getInt(KEY_globalCustomization_ticketAlertHeight);
                ticketNoZh = ticket.getString(KEY_globalCustomization_ticketNoZh);
                ticketNoEn = ticket.getString(KEY_globalCustomization_ticketNoEn);
                // Sizes use optInt with a default. A ticket with no queueNameFontSize gets 60, and
                // one with "queueNameFontSize": 48 gets 48. optInt also returns the default when
                // the value cannot be converted to a number.
                queueNameFontSize = ticket.optInt(KEY_globalCustomization_queueNameFontSize, 60);
                ticketDateFontSize = ticket.optInt(KEY_globalCustomization_ticketDateFontSize, 36);
                ticketAddressFontSize = ticket.optInt(KEY_globalCustomization_ticketAddressFontSize, 36);
                numOfPplZh = ticket.getString(KEY_globalCustomization_numOfPplZh);
                numOfPplEn = ticket.getString(KEY_globalCustomization_numOfPplEn);
                alertZh = ticket.getString(KEY_globalCustomization_alertZh);
                alertEn = ticket.getString(KEY_globalCustomization_alertEn);
                expiredZh = ticket.getString(KEY_globalCustomization_expiredZh);
                expiredEn = ticket.getString(KEY_globalCustomization_expiredEn);

                normalTextSize = ticket.optInt(KEY_globalCustomization_normalTextSize, 28);
                normalTextSizeEn = ticket.optInt(KEY_globalCustomization_normalTextSizeEn, 24);
                nextLineSpace = ticket.optInt(KEY_globalCustomization_nextLineSpace, 0);
                nextSectionSpace = ticket.optInt(KEY_globalCustomization_nextSectionSpace, 40);
                ticketNoFontSize = ticket.optInt(KEY_globalCustomization_ticketNoFontSize, 176);
                numberOfPeopleFontSize = ticket.optInt(KEY_globalCustomization_numberOfPeopleFontSize, 60);
                handheldExtraCuttingSpacing = ticket.optInt(KEY_globalCustomization_handheldExtraCuttingSpacing, 0);

                // swipe actions
                JSONObject swipeAction = config.getJSONObject(KEY_globalCustomization_swipeAction);

                JSONObject swipeActionSkip = swipeAction.getJSONObject(KEY_globalCustomization_swipeAction_skip);
                swipeToSkipFont = Color.parseColor(swipeActionSkip.getString(KEY_globalCustomization_swipeAction_font));
                swipeToSkipBackground = Color.parseColor(swipeActionSkip.getString(KEY_globalCustomization_swipeAction_background));
                JSONObject swipeActionSeated = swipeAction.getJSONObject(KEY_globalCustomization_swipeAction_seated);
                swipeToSeatedFont = Color.parseColor(swipeActionSeated.getString(KEY_globalCustomization_swipeAction_font));
                swipeToSeatedBackground = Color.parseColor(swipeActionSeated.getString(KEY_globalCustomization_swipeAction_background));

                // Set only after every required property was read, so true here means this parse
                // ran to the end.
                configLoadSuccess = true;
                if (configValidationListener != null) {
                    configValidationListener.success();
                }
            }
            catch (Exception e) {
                // Any parse failure lands here. configLoadSuccess keeps its earlier value, and
                // fields already assigned in this call keep their new values.
                e.printStackTrace();
                if (configValidationListener != null) {
                    configValidationListener.error(e.getMessage());
                }
            }
        }
        else {
            // The message names the customisation file and adds the validator's own error text;
            // the full report goes to the error log.
            String errorMessage = "Error from goqueue_customization.json\n" + validator.errorMessage();
            LogWriter.getInstance().appendErrorToLog(context, validator.getReport().toString(), false);
            if (configValidationListener != null) {
                configValidationListener.error(errorMessage);
            }
        }
        // Defaults run only when no load has ever succeeded and the validator holds no report. A
        // schema failure that produced a report therefore leaves the fields as they were. If the
        // parse catch fired first, the listener receives error and then success from this block.
        if (!configLoadSuccess && validator.getReport() == null) {
            int queueGroupCount = queueGroupSize;
            // The group count is the parsed queue_group length if the array was reached, otherwise
            // the queue type count of a loaded QueueConfig, otherwise 10. For example, if
            // queue_group is missing and QueueConfig loaded 4 queue types, 4 grey groups with
            // white text and a light theme are added.
            if (queueGroupCount == -1) {
                if (QueueConfig.getInstance().isConfigLoadSuccess()) {
                    queueGroupCount = QueueConfig.getInstance().getQueueTypeList().size();
                }
                else {
                    queueGroupCount = 10; // some number greater than enough
                }
            }
            // Appends rather than replaces, so each of the four lists grows by queueGroupCount
            // entries.
            for (int i = 0; i < queueGroupCount; ++i) {
                queueGroupBG.add("#747474");
                queueDisplayBG.add("#747474");
                queueGroupFont.add("#FFFFFF");
                queueGroupThemeDark.add(false);
            }

            // The fallback colours are stored as strings, in the same form a parsed config would
            // give.
            menuItemCalledBG = "#00FF00"; menuItemCalledFont = "#000000"; menuItemCalledThemeDark = true;
            buttonsDefaultBG = "#747474"; buttonsDefaultFont = "#FFFFFF";
            buttonSelectedBG = "#FFFF00"; buttonSelectedFont = "#000000";
            calendarDisabledFont = "#747474"; calendarStandardFont = "#000000"; calendarSelectedFont = "#FFFFFF";
            calendarHasEventsBackground = "#C90000"; calendarFullBookBackground = "#00C900"; calendarSelectedBackground = "#747474";
            calendarArrowColor = "#000000";
            listColumnFont = "#000000"; listAdapterFont = "#FFFFFF"; listAdapterThemeDark = false;
            listDefaultBackground = "#747474"; listArrivedBackground = "#00FF00"; listCancelledBackground = "#C90000";
            listNoShowBackground = "#747474";
            background = "#FFFFFF"; font = "#000000"; themeDark = true;

            //ticket
            ticketHeight = 460;
            ticketAlertHeight = 110;
            ticketNoZh = "輪候號碼";
            ticketNoEn = "Ticket number";
            numOfPplZh = "人數$位";
            numOfPplEn = "No. of People: $";
            alertZh = "客人必須待過半數人到齊後方可入座";
            alertEn = "Party will be seated when\r\nat least half members have\r\narrived";
            expiredZh = "如所持票之號碼已過五個號碼, \n請重新輪候。";
            expiredEn =  "Number will still be\nvalid up till 5 places later,\nafter that please take another ticket.";
            // The ticket sizes and spacing are those a parsed ticket gets when it leaves them out.
            // The swipe colours follow the list's cancelled and arrived colours.
            queueNameFontSize = 60; ticketDateFontSize = 36; ticketAddressFontSize = 36;
            normalTextSize = 28; normalTextSizeEn = 24; nextLineSpace = 0; nextSectionSpace = 40;
            ticketNoFontSize = 176; numberOfPeopleFontSize = 60; handheldExtraCuttingSpacing = 0;
            swipeToSkipFont = Color.parseColor("#FFFFFF"); swipeToSkipBackground = Color.parseColor("#C90000");
            swipeToSeatedFont = Color.parseColor("#000000"); swipeToSeatedBackground = Color.parseColor("#00FF00");
            // Marked successful even though no config values were applied, so isConfigLoadSuccess
            // cannot tell parsed values from defaults.
            configLoadSuccess = true;
            if (configValidationListener != null) {
                configValidationListener.success();
            }
        }
    }

    public String getMenuItemCalledBG() {return menuItemCalledBG;}
    public String getMenuItemCalledFont() {return menuItemCalledFont;}
    public boolean getMenuItemCalledThemeDark() {return menuItemCalledThemeDark;}

    /**
     * The list getters return the live lists, not copies. A later setQueueCustomization clears and
     * refills the same objects callers already hold, and any change a caller makes alters the
     * shared instance.
     */
    public List<String> getQueueGroupBG() {
        return queueGroupBG;
    }
    public List<String> getQueueDisplayBG() {
        return queueDisplayBG;
    }
    public List<String> getQueueGroupFont() {
        return queueGroupFont;
    }
    public List<Boolean> getQueueGroupThemeDark() {return queueGroupThemeDark;}

    public String getButtonsDefaultBG() {return buttonsDefaultBG;}
    public String getButtonsDefaultFont() {return buttonsDefaultFont;}
    public String getButtonSelectedBG() {return buttonSelectedBG;}
    public String getButtonSelectedFont() {return buttonSelectedFont;}

    public String getCalendarDisabledFont() {return calendarDisabledFont;}
    public String getCalendarStandardFont() {return calendarStandardFont;}
    public String getCalendarSelectedFont() {return calendarSelectedFont;}
    public String getCalendarHasEventsBackground() {return calendarHasEventsBackground;}
    public String getCalendarFullBookBackground() {return calendarFullBookBackground;}
    public String getCalendarSelectedBackground() {return calendarSelectedBackground;}
    public String getCalendarArrowColor() {return calendarArrowColor;}
    public String getListColumnFont() {return listColumnFont;}
    public String getListAdapterFont() {return listAdapterFont;}
    public boolean getListAdapterThemeDark() {return listAdapterThemeDark;}
    public String getListDefaultBackground() {return listDefaultBackground;}
    public String getListArrivedBackground() {return listArrivedBackground;}
    public String getListCancelledBackground() {return listCancelledBackground;}
    public String getListNoShowBackground() {return listNoShowBackground;}

    public String getBackground() {
        return background;
    }

    public String getFont() {
        return font;
    }

    public boolean getThemeDark() {
        return themeDark;
    }

    public String getTicketVersion() { return ticketVersion; }
    public int getTicketHeight() {
        return ticketHeight;
    }
    public int getTicketAlertHeight() { return ticketAlertHeight; }
    public String getTicketNoZh() {
        return ticketNoZh;
    }
    public String getTicketNoEn() {
        return ticketNoEn;
    }
    public int getQueueNameFontSize() { return queueNameFontSize; }
    public int getTicketDateFontSize() {
        return ticketDateFontSize;
    }
    public int getTicketAddressFontSize() {
        return ticketAddressFontSize;
    }

    public int getNormalTextSize() { return normalTextSize; }
    public int getNormalTextSizeEn() { return normalTextSizeEn; }
    public int getNextLineSpace() { return nextLineSpace; }
    public int getNextSectionSpace() { return nextSectionSpace; }
    public int getTicketNoFontSize() { return ticketNoFontSize; }
    public int getNumberOfPeopleFontSize() { return numberOfPeopleFontSize; }
    public int getHandheldExtraCuttingSpacing() { return handheldExtraCuttingSpacing; }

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
    public String getExpiredEn() {
        return expiredEn;
    }

    /**
     * Both are null until a config containing the queuing or booking object has loaded; the
     * default block never sets them.
     */
    public QueuingCustomization getQueuingCustomization() { return queuingCustomization; }
    public BookingsCustomization getBookingsCustomization() { return bookingsCustomization; }

    /**
     * These return packed ARGB ints produced by Color.parseColor, not colour strings.
     */
    public int getSwipeToSkipFont() { return swipeToSkipFont; }
    public int getSwipeToSkipBackground() { return swipeToSkipBackground; }
    public int getSwipeToSeatedFont() { return swipeToSeatedFont; }
    public int getSwipeToSeatedBackground() { return swipeToSeatedBackground; }
}

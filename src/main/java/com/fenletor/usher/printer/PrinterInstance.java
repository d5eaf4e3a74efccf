/*
 * Turns a queue Ticket into a printed receipt, on either the built-in handheld printer
 * (SunmiPrinterInstance) or an ePOS2 Printer, depending on DEVICE_MODEL. printReceipt starts a
 * worker thread that runs three steps in order. initializePrinter sets up the device.
 * createReceipt draws a layout-specific Bitmap and either prints it on the handheld or buffers
 * ePOS2 commands. printData flushes the handheld buffer, or connects, checks status and sends. Any
 * failure is mapped to a code, logged, published over MQTT as "printFailure" and passed to the
 * shared static listener. The ePOS2 job result arrives later in onPtrReceive, which disconnects
 * and reports success or failure the same way.
 */
package com.fenletor.usher.printer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.epson.epos2.Epos2CallbackCode;
import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.epson.epos2.printer.ReceiveListener;
import com.fenletor.usher.R;
import com.fenletor.usher.common.ConfigManager;
import com.fenletor.usher.common.LogWriter;
import com.fenletor.usher.common.QueueConfig;
import com.fenletor.usher.common.QueueCustomization;
import com.fenletor.usher.mqtt.MQTTUIMessenger;
import com.fenletor.usher.printer.sunmi.SunmiPrinterICallbackListener;
import com.fenletor.usher.printer.sunmi.SunmiPrinterInstance;
import com.fenletor.usher.queue.Ticket;

import org.json.JSONObject;

/**
 * The class is itself the ePOS2 receive listener, so the one shared instance both sends jobs and
 * gets their asynchronous results.
 */
public class PrinterInstance implements ReceiveListener {
    private static final String TAG = "PrinterInstance";

    // device model this build targets; "v1" / "v1s" are Sunmi handhelds
    private static final String DEVICE_MODEL = "v1s";

    /**
     * Lazily created by getInstance and never replaced; all callers share its printer and context.
     */
    private static PrinterInstance instance;

    /**
     * Messages that printData throws as plain Exceptions; printReceipt matches them by exact
     * string to choose an error code.
     */
    public final static String EXCEPTION_EPOS_PRINTER_COVER_IS_OPEN = "coverOpen";
    public final static String EXCEPTION_EPOS_PRINTER_OUT_OF_PAPER = "paperEmpty";
    public final static String EXCEPTION_EPOS_PRINTER_OFFLINE = "offline";
    /**
     * Codes passed to onPrintFailure; every code from plain-Exception failures is one of these
     * four, while Epos2Exception failures get a "1xxx" code instead.
     */
    public final static String ERROR_UNKNOWN = "2001";
    public final static String ERROR_EPOS_PRINTER_COVER_IS_OPEN = "2002";
    public final static String ERROR_EPOS_PRINTER_OUT_OF_PAPER = "2003";
    public final static String ERROR_EPOS_PRINTER_OFFLINE = "2004";

    /**
     * Only set on the ePOS2 path by initializePrinter, and reset to null by deinitializePrinter;
     * it stays null on the handheld path.
     */
    private Printer printer = null;
    private Context context;
    /**
     * Static and shared across all threads; read by the worker threads, by onPtrReceive and by the
     * handheld print-result callback.
     */
    private static OnPrinterCallbackListener onPrinterCallbackListener;

    /**
     * Each call rebinds the shared instance to the caller's context, so later work uses the most
     * recent context passed in.
     */
    public static PrinterInstance getInstance(Context contextIn) {
        if (instance == null) {
            instance = new PrinterInstance();
        }

        // Every getInstance call drops any listener already registered, so a listener must be set
        // after obtaining the instance, for example through printReceipt(ticket, listener).
        onPrinterCallbackListener = null;

        instance.context = contextIn;
        return instance;
    }

    /**
     * Maps an ePOS2 error status to its constant name, for logging only.
     */
    private static String getEposExceptionText(int state) {
        String msg = "";
        switch (state) {
            case Epos2Exception.ERR_PARAM:
                msg = "ERR_PARAM";
                break;
            case Epos2Exception.ERR_CONNECT:
                msg = "ERR_CONNECT";
                break;
            case Epos2Exception.ERR_TIMEOUT:
                msg = "ERR_TIMEOUT";
                break;
            case Epos2Exception.ERR_MEMORY:
                msg = "ERR_MEMORY";
                break;
            case Epos2Exception.ERR_ILLEGAL:
                msg = "ERR_ILLEGAL";
                break;
            case Epos2Exception.ERR_PROCESSING:
                msg = "ERR_PROCESSING";
                break;
            case Epos2Exception.ERR_NOT_FOUND:
                msg = "ERR_NOT_FOUND";
                break;
            case Epos2Exception.ERR_IN_USE:
                msg = "ERR_IN_USE";
                break;
            case Epos2Exception.ERR_TYPE_INVALID:
                msg = "ERR_TYPE_INVALID";
                break;
            case Epos2Exception.ERR_DISCONNECT:
                msg = "ERR_DISCONNECT";
                break;
            case Epos2Exception.ERR_ALREADY_OPENED:
                msg = "ERR_ALREADY_OPENED";
                break;
            case Epos2Exception.ERR_ALREADY_USED:
                msg = "ERR_ALREADY_USED";
                break;
            case Epos2Exception.ERR_BOX_COUNT_OVER:
                msg = "ERR_BOX_COUNT_OVER";
                break;
            case Epos2Exception.ERR_BOX_CLIENT_OVER:
                msg = "ERR_BOX_CLIENT_OVER";
                break;
            case Epos2Exception.ERR_UNSUPPORTED:
                msg = "ERR_UNSUPPORTED";
                break;
            case Epos2Exception.ERR_FAILURE:
                msg = "ERR_FAILURE";
                break;
            default:
                // Statuses not listed fall back to their decimal number as text.
                msg = String.format("%d", state);
                break;
        }
        return msg;
    }

    /**
     * Prefixes "1" and zero-pads to three digits: a status of 5 becomes "1005" and 12 becomes
     * "1012"; a status of 1000 or more gives more than four characters.
     */
    private static String getCustomEposErrorCode(int state) {
        return String.format("1%03d", state);
    }

    /**
     * Must run before createReceipt: the handheld path has to be in buffer mode before its bitmap
     * is printed, and the ePOS2 path needs the printer object that createReceipt adds commands to.
     */
    public void initializePrinter() throws Exception {
        if (DEVICE_MODEL.matches("v1") || DEVICE_MODEL.matches("v1s")) {
            SunmiPrinterInstance.Companion.getShared().enterPrinterBuffer();
        } else {
            // tm series
            printer = new Printer(8, 0, context);
            // Registers this instance so the ePOS2 job result is delivered to onPtrReceive after
            // sendData.
            printer.setReceiveEventListener(this);
        }
    }


    public void printReceipt(final Ticket ticket, OnPrinterCallbackListener listener) {
        setOnPrinterCallbackListener(listener);
        printReceipt(ticket);
    }

    /**
     * Returns at once; all printing and error reporting happen on a new thread. Success is not
     * reported here. On the ePOS2 path it comes from onPtrReceive, and on the handheld path from
     * the print-result callback in createReceipt, which is only registered when a listener is set.
     */
    public void printReceipt(final Ticket ticket) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Set in both catch blocks, so the finally block reports only a failure; a normal
                // run leaves it false.
                boolean isReportError = false;
                String errorCode = null;

                // The worker thread gets its own Looper. Looper.loop() at the end runs messages
                // already queued, then returns, since the looper is quit first.
                Looper.prepare();
                try {
                    // The order matters: createReceipt needs the printer set up by
                    // initializePrinter, and printData sends what createReceipt buffered.
                    initializePrinter();
                    createReceipt(ticket);
                    printData();
                } catch (Epos2Exception e) {
                    int errorStatus = e.getErrorStatus();

                    // Example: an Epos2Exception with status 3 yields error code "1003".
                    errorCode = getCustomEposErrorCode(errorStatus);
                    // printData throws ERR_CONNECT itself when printing is disabled in
                    // preferences, when no target is set, or when the status shows no connection,
                    // so all of these are logged with the no-connection message.
                    if (errorStatus == Epos2Exception.ERR_CONNECT) {
                        LogWriter.getInstance().appendErrorToLog(context, context.getString(R.string.error_printer_no_connection), true);
                    } else {
                        String errorText = getEposExceptionText(errorStatus);
                        LogWriter.getInstance().appendErrorToLog(context, errorText, false);
                        e.printStackTrace();
                    }
                    // Releases the ePOS2 printer object so the next print starts from a fresh one;
                    // this does nothing on the handheld path, where printer is null.
                    deinitializePrinter();
                    isReportError = true;
                    Log.d(TAG, "Error: " + getEposExceptionText(errorStatus));
                } catch (Exception e) {
                    String exceptionMessage = e.getMessage();
                    if (exceptionMessage == null) {
                        exceptionMessage = "";
                    }

                    // A null message becomes "", which falls to the default branch. So
                    // NumberFormatException from bad pax or prefix text, a missing logo file or a
                    // bitmap error are all reported as ERROR_UNKNOWN with the stack trace logged.
                    switch (exceptionMessage) {
                        case EXCEPTION_EPOS_PRINTER_COVER_IS_OPEN:
                            errorCode = ERROR_EPOS_PRINTER_COVER_IS_OPEN;
                            LogWriter.getInstance().appendErrorToLog(context, context.getString(R.string.error_printer_cover_open), true);
                            break;
                        case EXCEPTION_EPOS_PRINTER_OUT_OF_PAPER:
                            errorCode = ERROR_EPOS_PRINTER_OUT_OF_PAPER;
                            LogWriter.getInstance().appendErrorToLog(context, context.getString(R.string.error_printer_paper_end), true);
                            break;
                        case EXCEPTION_EPOS_PRINTER_OFFLINE:
                            errorCode = ERROR_EPOS_PRINTER_OFFLINE;
                            LogWriter.getInstance().appendErrorToLog(context, context.getString(R.string.error_printer_offline), true);
                            break;
                        default:
                            errorCode = ERROR_UNKNOWN;
                            LogWriter.getInstance().appendErrorToLog(context, Log.getStackTraceString(e), false);
                            e.printStackTrace();
                            break;
                    }
                    deinitializePrinter();
                    isReportError = true;
                } finally {
                    // Runs after either catch; the MQTT publish is wrapped so that a messaging
                    // error cannot stop the listener from being told.
                    if (isReportError) {
                        try {
                            JSONObject mqttMsg = new JSONObject();
                            mqttMsg.put("action", "printFailure");
                            MQTTUIMessenger.getInstance(context).publishToBroker("wo/gq/client", mqttMsg.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (onPrinterCallbackListener != null) {
                            onPrinterCallbackListener.onPrintFailure(errorCode);
                        }
                    }
                }

                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        });
        thread.start();
    }

    /**
     * Picks the paper width and a layout, renders the ticket to a Bitmap, then prints or queues it
     * for the current device.
     */
    private void createReceipt(Ticket ticket) throws Exception {
        Bitmap ticketBitmap;
        QueueCustomization customization = QueueCustomization.getInstance();

        // The handheld is 384 px wide and the other printer 560 px; the scale 0.6857143 is
        // 384/560, so the aia layout shrinks its 560 px sizes proportionally.
        int receiptWidth = DEVICE_MODEL.matches("v1") || DEVICE_MODEL.matches("v1s") ? 384 : 560;
        int receiptHeight = customization.getTicketHeight();
        float receiptScale = DEVICE_MODEL.matches("v1") || DEVICE_MODEL.matches("v1s") ? 0.6857143f : 1.0f;

        // extend printing height if number of people larger than pax warning
        if (Integer.parseInt(ticket.getNumOfPeople()) >= Integer.parseInt(QueueConfig.getInstance().getPaxWarning())) {
            // Taller paper is used when the party size is at or above the pax warning. For
            // example, with 6 people and a warning of 5, the alert height is added; both values
            // are parsed as ints and throw on non-numeric text.
            receiptHeight += customization.getTicketAlertHeight();
        }

        // Layouts are chosen by regex match on the ticket version; only the aia layout uses
        // receiptScale, and any other version falls back to the default layout.
        if (customization.getTicketVersion().matches("aia")) {
            ticketBitmap = aiaReceipt(ticket, receiptWidth, receiptHeight, receiptScale);
        } else if (customization.getTicketVersion().matches("chubb")) {
            ticketBitmap = chubbReceipt(ticket, receiptWidth, receiptHeight);
        } else {
            ticketBitmap = defaultReceipt(ticket, receiptWidth, receiptHeight);
        }

        // print checks
        if (DEVICE_MODEL.matches("v1") || DEVICE_MODEL.matches("v1s")) {
            // With a listener set, the handheld reports the result: 1 means success and any other
            // value becomes ERROR_UNKNOWN. Without a listener, the bitmap is printed with no
            // result reported.
            if (onPrinterCallbackListener != null) {
                SunmiPrinterInstance.Companion.getShared().printBitmap(ticketBitmap, new SunmiPrinterICallbackListener() {
                    @Override
                    public void onPrintResult(int result) {
                        if (result == 1) {
                            onPrinterCallbackListener.onPrintSuccess();
                        } else {
                            onPrinterCallbackListener.onPrintFailure(ERROR_UNKNOWN);
                        }
                    }
                });
            } else {
                SunmiPrinterInstance.Companion.getShared().printBitmap(ticketBitmap);
            }
        } else {
            // epson rotate the image first
            Matrix matrix = new Matrix();
            // The bitmap is turned upside down before it is handed to the ePOS2 printer;
            // createBitmap with this matrix returns a new bitmap of the same width and height.
            matrix.postRotate(180);
            Bitmap rotatedBitmap = Bitmap.createBitmap(ticketBitmap, 0, 0, ticketBitmap.getWidth(), ticketBitmap.getHeight(), matrix, true);

            // These calls only add to the ePOS2 command buffer; nothing reaches the device until
            // printData calls sendData.
            printer.addTextAlign(Printer.ALIGN_CENTER);

            double scaleValue = -2; // if less than 1 it will denote to pixel count
            printer.addImage(rotatedBitmap, 0, 0, rotatedBitmap.getWidth(), rotatedBitmap.getHeight(), 1, 0, 0, scaleValue, 2);

            printer.addCut(1);
        }
    }

    /**
     * Draws a fixed-height receipt from top to bottom, with currentHeight as the baseline cursor.
     * It draws the logo, the large ticket number with its labels, the party size, the date, the
     * address, the phone, an optional boxed alert and the expiry text. Anything drawn below
     * receiptHeight falls outside the bitmap and does not appear.
     */
    private Bitmap defaultReceipt(Ticket ticket, int receiptWidth, int receiptHeight) {
        QueueCustomization customization = QueueCustomization.getInstance();
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE);
        // ARGB_4444 with no background fill, so undrawn areas stay transparent.
        Bitmap bitmap = Bitmap.createBitmap(receiptWidth, receiptHeight, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);

        // draw logo
        Bitmap reBitmap = BitmapFactory.decodeFile(ConfigManager.IMAGE_RECEIPT_DIR);
        // The logo is read from ConfigManager.IMAGE_RECEIPT_DIR and centred, 30 px from the top;
        // decodeFile returns null for a missing or unreadable file, and that null then throws
        // here.
        canvas.drawBitmap(reBitmap, (receiptWidth - reBitmap.getWidth()) / 2, 30, paint);
        int currentHeight = 30 + reBitmap.getHeight(); //image height
        currentHeight += 25;

        // draw ticket no FULL
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(28);
        float textWidth = paint.measureText(customization.getTicketNoZh());
        float centerX = 0;
        Rect bounds = new Rect();
        // Shorter ticket numbers get bigger type: 1 or 2 characters use 200, 3 use 180, and 4 or
        // more use 152.
        if (ticket.getFullTicket().length() < 3) {
            paint.setTextSize(200);
        } else if (ticket.getFullTicket().length() == 3) {
            paint.setTextSize(180);
        } else {
            paint.setTextSize(152);
        }
        paint.getTextBounds(ticket.getFullTicket(), 0, ticket.getFullTicket().length(), bounds);
        centerX += textWidth;
        // Shifts the number right of the label width before centring it. With width 560, a label
        // 100 wide and a number 300 wide: 100 + (560 − 100)/2 − 150 = 180.
        centerX += (receiptWidth - textWidth) / 2.0f - bounds.width() / 2;
        canvas.drawText(ticket.getFullTicket(), centerX, currentHeight + bounds.height(), paint);

        centerX = 0;
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(28);
        // Both labels are drawn at x 0, beside the big number, around its vertical middle;
        // bounds.height()/2 is integer division.
        canvas.drawText(customization.getTicketNoZh(), centerX, bounds.height() / 2 + currentHeight - 30, paint);

        paint.setTextSize(22);
        canvas.drawText(customization.getTicketNoEn(), centerX, bounds.height() / 2 + currentHeight, paint);

        // The cursor moves by the ticket number's ink height only, so the party-size lines sit
        // just under its baseline; in "$" the party size is put in.
        currentHeight += bounds.height();
        String queueZhMsg = customization.getNumOfPplZh().replace("$", ticket.getNumOfPeople());
        String queueEnMsg = customization.getNumOfPplEn().replace("$", ticket.getNumOfPeople());

        paint.setTextSize(28);
        canvas.drawText(queueZhMsg, centerX, currentHeight - 30, paint);

        paint.setTextSize(22);
        canvas.drawText(queueEnMsg, centerX, currentHeight, paint);
        currentHeight += 40;

        paint.setTextSize(22);
        canvas.drawText(ticket.getCreateDate() + " " + ticket.getCreateTime(), 0, currentHeight, paint);
        currentHeight += 18;
        currentHeight += 22;

        paint.setTextSize(28);
        // Shop addresses may hold several lines split on "\n"; each Chinese line adds 30 px, and
        // each English line adds 30 px except the last, which is followed by a single 40 px step.
        String[] addressZh = QueueConfig.getInstance().getShopAddress().split("\n");
        for (int i = 0; i < addressZh.length; i++) {
            canvas.drawText(addressZh[i], centerX, currentHeight, paint);
            currentHeight += 30;
        }
        paint.setTextSize(22);
        String[] addressEn = QueueConfig.getInstance().getShopAddressEN().split("\n");
        for (int i = 0; i < addressEn.length; i++) {
            canvas.drawText(addressEn[i], centerX, currentHeight, paint);
            if (i != addressEn.length - 1) {
                currentHeight += 30;
            }
        }
        currentHeight += 40;

        String shopTel = QueueConfig.getInstance().getShopTel();
        // The phone line and its 40 px gap are left out when the configured phone number is empty.
        if (!shopTel.isEmpty()) {
            paint.setTextSize(28);
            canvas.drawText(shopTel, centerX, currentHeight, paint);
            currentHeight += 40;
        }

        // Print Alert if number of people larger than pax warning
        if (Integer.parseInt(ticket.getNumOfPeople()) >= Integer.parseInt(QueueConfig.getInstance().getPaxWarning())) {
            String[] alertZh = customization.getAlertZh().split("\n");
            String[] alertEn = customization.getAlertEn().split("\n");
            paint.setStyle(Paint.Style.STROKE);
            bounds = new Rect();
            paint.getTextBounds(customization.getAlertZh(), 0, customization.getAlertZh().length(), bounds);
            paint.setStrokeWidth(4.5f);

            // The box wraps the alert lines. With the cursor at 500, 2 Chinese lines and 1 English
            // line, the box spans y 470 to 580. The text baselines fall at 500, 530 and 560.
            canvas.drawRect(centerX, currentHeight - 40 + 10, receiptWidth, currentHeight + alertZh.length * 40 + alertEn.length * 30 - 20 - 10, paint);
            paint.setStyle(Paint.Style.FILL);

            int alertLineY = currentHeight;
            paint.setTextSize(28);
            for (String text : alertZh) {
                canvas.drawText(text, 5, alertLineY, paint);
                alertLineY += 30;
            }
            paint.setTextSize(22);
            for (String text : alertEn) {
                canvas.drawText(text, 4, alertLineY, paint);
                alertLineY += 30;
            }
            // The cursor moves 40 px for each Chinese alert line and 30 px for each English line:
            // 2 and 1 lines give 110, so from 500 it reaches 610.
            currentHeight += alertZh.length * 40 + alertEn.length * 30;
        }

        paint.setTextSize(28);
        String[] expiredZh = customization.getExpiredZh().split("\n");
        for (String s : expiredZh) {
            canvas.drawText(s, centerX, currentHeight, paint);
            currentHeight += 30;
        }

        paint.setTextSize(22);
        String[] expiredEn = customization.getExpiredEn().split("\n");
        for (String s : expiredEn) {
            canvas.drawText(s, centerX, currentHeight, paint);
            currentHeight += 30;
        }
        return bitmap;
    }

    /**
     * Draws a centred layout: the logo, the ticket number at the configured font size, a bilingual
     * date and time line, then the English and Chinese alert and expiry text. It uses the same
     * fixed-height transparent bitmap as the default layout and applies no scaling.
     */
    private Bitmap chubbReceipt(Ticket ticket, int receiptWidth, int receiptHeight) {
        QueueCustomization customization = QueueCustomization.getInstance();
        int ticketSize = customization.getTicketNoFontSize();
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);

        Bitmap bitmap = Bitmap.createBitmap(receiptWidth, receiptHeight, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);

        // draw logo
        Bitmap reBitmap = BitmapFactory.decodeFile(ConfigManager.IMAGE_RECEIPT_DIR);
        canvas.drawBitmap(reBitmap, (receiptWidth - reBitmap.getWidth()) / 2, 30, paint);
        int currentHeight = 30 + reBitmap.getHeight(); //image height

        // draw ticket no FULL
        paint.setTextSize(ticketSize);
        Rect r = new Rect();
        paint.getTextBounds(ticket.getFullTicket(), 0, ticket.getFullTicket().length(), r);
        // The number's baseline sits 40 px plus its ink height below the logo, so its top starts
        // about 40 px under the logo.
        currentHeight += 40 + r.height();
        float ticketWidth = paint.measureText(ticket.getFullTicket());
        // Each line is centred by its measured width: (receiptWidth − width) / 2.
        canvas.drawText(ticket.getFullTicket(), (receiptWidth - ticketWidth) / 2.0f, currentHeight, paint);
        currentHeight += 60;

        paint.setTextSize(28);
        String dateTime = "Date 日期: " + ticket.getCreateDate() + " Time 時間: " + ticket.getCreateTime();
        float width = paint.measureText(dateTime);
        float startX = (receiptWidth - width) / 2.0f;
        canvas.drawText(dateTime, startX, currentHeight, paint);
        currentHeight += 60;

        String[] alertEn = customization.getAlertEn().split("\n");
        for (int i = 0; i < alertEn.length; i++) {
            float enwidth = paint.measureText(alertEn[i]);
            startX = (receiptWidth - enwidth) / 2.0f;
            canvas.drawText(alertEn[i], startX, currentHeight, paint);
            currentHeight += 40;
        }

        String[] alertZh = customization.getAlertZh().split("\n");
        for (int i = 0; i < alertZh.length; i++) {
            float enwidth = paint.measureText(alertZh[i]);
            startX = (receiptWidth - enwidth) / 2.0f;
            canvas.drawText(alertZh[i], startX, currentHeight, paint);
            // Within each language block, the last line adds no 40 px step; instead, a 60 px gap
            // comes after the alert block.
            if (i != alertZh.length - 1) {
                currentHeight += 40;
            }
        }
        currentHeight += 60;

        String[] expiredEn = customization.getExpiredEn().split("\n");
        for (int i = 0; i < expiredEn.length; i++) {
            float width2 = paint.measureText(expiredEn[i]);
            startX = (receiptWidth - width2) / 2.0f;
            canvas.drawText(expiredEn[i], startX, currentHeight, paint);
            currentHeight += 40;
        }

        String[] expiredZh = customization.getExpiredZh().split("\n");
        for (int i = 0; i < expiredZh.length; i++) {
            float width2 = paint.measureText(expiredZh[i]);
            startX = (receiptWidth - width2) / 2.0f;
            canvas.drawText(expiredZh[i], startX, currentHeight, paint);
            if (i != expiredZh.length - 1) {
                currentHeight += 40;
            }
        }

        return bitmap;
    }

    /**
     * Draws a white-backed receipt scaled by receiptScale. It draws the logo, the wrapped queue
     * name, the ticket number, the date and time, and the wrapped shop address. It then crops the
     * bitmap to the height used, plus an extra handheld margin, instead of printing the full
     * receiptHeight.
     */
    private Bitmap aiaReceipt(Ticket ticket, int receiptWidth, int receiptHeight, float receiptScale) {
        QueueCustomization customization = QueueCustomization.getInstance();
        int qFontSize = Math.round(customization.getQueueNameFontSize() * receiptScale);
        int ticketFontSize = Math.round(customization.getTicketNoFontSize() * receiptScale);
        int dateTimeFontSize = Math.round(customization.getTicketDateFontSize() * receiptScale);
        int addressFontSize = Math.round(customization.getTicketAddressFontSize() * receiptScale);
        // On the handheld (scale 0.6857143), smallerSpace is round(27.43) = 27 and biggerSpace is
        // round(41.14) = 41. On the wider paper they are 40 and 60.
        int smallerSpace = Math.round(40 * receiptScale);
        int biggerSpace = Math.round(60 * receiptScale);
        int logoTopGap = DEVICE_MODEL.matches("v1") || DEVICE_MODEL.matches("v1s") ? 4 : biggerSpace;
        // Integer division comes before the float conversion: 27/2 gives 13 and 41/2 gives 20 on
        // the handheld, and 20 and 30 on the wider paper.
        float smallSpacing = smallerSpace / 2;
        float biggerSpacing = biggerSpace / 2;
        StaticLayout layout;
        float textHeight;

        int currentHeight = logoTopGap;

        Bitmap bitmap = Bitmap.createBitmap(receiptWidth, receiptHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, receiptWidth, receiptHeight, paint);

        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(1);
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);

        // draw logo
        Bitmap reBitmap = BitmapFactory.decodeFile(ConfigManager.IMAGE_RECEIPT_DIR);
        canvas.drawBitmap(reBitmap, (receiptWidth - reBitmap.getWidth()) / 2, currentHeight, paint);
        currentHeight += reBitmap.getHeight();
        currentHeight += Math.round(biggerSpacing);

        textPaint.setTextSize(qFontSize);
        // The ticket prefix is parsed as an int and used as an index into the queue type list;
        // non-numeric text or an index outside the list throws, and printReceipt reports it as
        // ERROR_UNKNOWN.
        String queueName = QueueConfig.getInstance().getQueueTypeList().get(Integer.parseInt(ticket.getPrefix())).getQueueLabel();
        layout = new StaticLayout(queueName, textPaint, receiptWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, smallSpacing, false);
        // StaticLayout wraps the queue name to the full width and centres each line, adding
        // smallSpacing between lines.
        textHeight = Math.round(getTextHeight( queueName, textPaint));

        // The block height is estimated as the ink height of the whole string times the line
        // count, plus the gaps: 2 lines of 30 px with spacing 13 give 73.
        int textTotalHeight = Math.round((textHeight * layout.getLineCount()) + (smallSpacing * (layout.getLineCount() - 1)));
        canvas.save();
        canvas.translate(0, currentHeight);
        layout.draw(canvas); // draw queue name
        canvas.restore();

        currentHeight += textTotalHeight + biggerSpace;

        paint.setTextSize(ticketFontSize);
        Rect bounds = new Rect();
        paint.getTextBounds(ticket.getFullTicketNo(), 0, ticket.getFullTicketNo().length(), bounds);
        float widthT = paint.measureText(ticket.getFullTicketNo());
        float startX = (receiptWidth - widthT) / 2.0f;
        canvas.drawText(ticket.getFullTicketNo(), startX, currentHeight + bounds.height(), paint);

        currentHeight += bounds.height();
        currentHeight += biggerSpace;

        paint.setTextSize(dateTimeFontSize);
        Rect bounds3 = new Rect();
        String dateTime = ticket.getCreateDate() + " " + ticket.getCreateTime();
        paint.getTextBounds(dateTime, 0, dateTime.length(), bounds3);
        float widthD = paint.measureText(dateTime);
        startX = (receiptWidth - widthD) / 2.0f;
        canvas.drawText(dateTime, startX, currentHeight + bounds3.height(), paint);
        currentHeight += bounds3.height();
        currentHeight += Math.round(biggerSpacing);

        textPaint.setTextSize(addressFontSize);
        String address = QueueConfig.getInstance().getShopAddress();
        layout = new StaticLayout(address, textPaint, receiptWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, smallSpacing, false);
        textHeight = Math.round(getTextHeight(address, textPaint));

        textTotalHeight = Math.round((textHeight * layout.getLineCount()) + (smallSpacing * (layout.getLineCount() - 1)));
        canvas.save();
        canvas.translate(0, currentHeight);
        layout.draw(canvas);
        canvas.restore();
        currentHeight += textTotalHeight;
        currentHeight += Math.round(biggerSpacing);

        // Crops to the height actually used; Bitmap.createBitmap throws if this height is larger
        // than receiptHeight.
        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0, receiptWidth, (DEVICE_MODEL.matches("v1") || DEVICE_MODEL.matches("v1s")) ? currentHeight + customization.getHandheldExtraCuttingSpacing() : currentHeight);
        return croppedBitmap;
    }

    /**
     * Returns the tight ink height of the text at the paint's current size, not the font's line
     * height.
     */
    private float getTextHeight(String text, Paint paint) {
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect.height();
    }

    /**
     * On the handheld, this leaves the buffer mode begun in initializePrinter. On the ePOS2 path,
     * it checks preferences and status, then sends the buffered job; sendData returns before
     * printing ends.
     */
    private void printData() throws Exception {
        if (DEVICE_MODEL.matches("v1") || DEVICE_MODEL.matches("v1s")) {
            SunmiPrinterInstance.Companion.getShared().exitPrinterBuffer();
        } else {
            // Returns with no error and no callback when initializePrinter has not created a
            // printer.
            if (printer == null) {
                return;
            }

            SharedPreferences pref = ConfigManager.getInstance(context).getConfigPref();
            // Printing must be enabled and a target stored in preferences; without either,
            // ERR_CONNECT is thrown before any connection attempt.
            if (!pref.getBoolean(context.getString(R.string.pref_use_printer), false)) {
                throw new Epos2Exception(Epos2Exception.ERR_CONNECT);
            }

            String target = pref.getString(context.getString(R.string.pref_printer_target), "");
            if (target.isEmpty()) {
                throw new Epos2Exception(Epos2Exception.ERR_CONNECT);
            }
            // One status read after connecting decides whether to send, and no sending happens
            // while the printer reports it is not connected.
            printer.connect(target, Printer.PARAM_DEFAULT);
            PrinterStatusInfo status = printer.getStatus();

            if (status.getConnection() != Printer.TRUE) {
                throw new Epos2Exception(Epos2Exception.ERR_CONNECT);
            }

            if (status.getOnline() != Printer.TRUE) {
                try { printer.disconnect(); } catch (Epos2Exception ignored) { }
                // When offline, the connection is closed first, and then one cause is chosen in
                // order: cover open, then paper empty, then plain offline.
                if (status.getCoverOpen() == Printer.TRUE) {
                    throw new Exception(EXCEPTION_EPOS_PRINTER_COVER_IS_OPEN);
                } else if (status.getPaper() == Printer.PAPER_EMPTY) {
                    throw new Exception(EXCEPTION_EPOS_PRINTER_OUT_OF_PAPER);
                } else {
                    throw new Exception(EXCEPTION_EPOS_PRINTER_OFFLINE);
                }
            } else if (status.getPaper() == Printer.PAPER_NEAR_END) {
                // A nearly empty roll is logged as a warning, but printing still goes ahead.
                LogWriter.getInstance().appendErrorToLog(this.context, this.context.getString(R.string.error_printer_paper_near_end), true);
            }

            // The transaction opened here is closed by disconnectPrinter once onPtrReceive gets
            // the job result.
            printer.beginTransaction();
            printer.sendData(Printer.PARAM_DEFAULT);
        }
    }

    /**
     * Runs after an ePOS2 job result. If endTransaction or disconnect throws, the exception is
     * printed and the steps after it in this block do not run.
     */
    private void disconnectPrinter() {
        try {
            this.printer.endTransaction();
            this.printer.disconnect();
            deinitializePrinter();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Can be called more than once: after the first call, printer is null and later calls do
     * nothing.
     */
    private void deinitializePrinter() {
        if (this.printer != null) {
            this.printer.clearCommandBuffer();
            this.printer.setReceiveEventListener(null);
            this.printer = null;
        }
    }

    /**
     * Sets the static listener shared by every thread and callback; getInstance clears it again.
     */
    public void setOnPrinterCallbackListener(OnPrinterCallbackListener listener) {
        PrinterInstance.onPrinterCallbackListener = listener;
    }

    /**
     * Called by the ePOS2 library when a sent job finishes. It moves the work to a new thread that
     * disconnects first, then publishes "printFinish" or "printFailure" over MQTT and tells the
     * listener.
     */
    @Override
    public void onPtrReceive(Printer printerObj, final int code, PrinterStatusInfo status, String printJobId) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                disconnectPrinter();
                // Only CODE_SUCCESS counts as success; any other result code is reported to the
                // listener as ERROR_UNKNOWN, with no finer detail.
                final boolean success = code == Epos2CallbackCode.CODE_SUCCESS;
                try {
                    JSONObject mqttMsg = new JSONObject();
                    mqttMsg.put("action", success ? "printFinish" : "printFailure");
                    MQTTUIMessenger.getInstance(context).publishToBroker("wo/gq/client", mqttMsg.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (onPrinterCallbackListener != null) {
                    if (success) {
                        onPrinterCallbackListener.onPrintSuccess();
                    } else {
                        onPrinterCallbackListener.onPrintFailure(ERROR_UNKNOWN);
                    }
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        });
        thread.start();
    }
}

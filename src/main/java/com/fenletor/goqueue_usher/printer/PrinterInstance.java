package com.fenletor.goqueue_usher.printer;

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
import android.util.Log;

import com.epson.epos2.Epos2CallbackCode;
import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.epson.epos2.printer.ReceiveListener;
import com.fenletor.goqueue_usher.R;
import com.fenletor.goqueue_usher.common.ConfigManager;
import com.fenletor.goqueue_usher.common.LogWriter;
import com.fenletor.goqueue_usher.common.QueueConfig;
import com.fenletor.goqueue_usher.common.QueueCustomization;
import com.fenletor.goqueue_usher.mqtt.MQTTUIMessenger;
import com.fenletor.goqueue_usher.queue.Ticket;

import org.json.JSONObject;

/**
 * Singleton that draws a queue ticket into a bitmap and prints it through the Epson ePOS2 SDK. A
 * job stays open after sending and is closed only when the printer reports back through
 * onPtrReceive.
 */
public class PrinterInstance implements ReceiveListener {
    private static PrinterInstance instance;
    private static final String TAG = PrinterInstance.class.getSimpleName();
    private static final String USHER_CODE = "U";
    private Context context;
    private Printer printer;    // The object of the printer. Waiting for initialization.

    /**
     * The stored context is replaced on every call, so the last caller's context is used for
     * strings, preferences, logging and MQTT. Creation is not synchronized.
     */
    public static PrinterInstance getInstance(Context context) {
        if (instance == null) instance = new PrinterInstance();
        instance.context = context;
        return instance;
    }

    /**
     * Unknown codes fall back to their decimal value, for example 255 becomes "255".
     */
    private static String getEposExceptionText(int state) {
        String return_text = "";
        switch (state) {
            case Epos2Exception.ERR_PARAM:
                return_text = "ERR_PARAM";
                break;
            case Epos2Exception.ERR_CONNECT:
                return_text = "ERR_CONNECT";
                break;
            case Epos2Exception.ERR_TIMEOUT:
                return_text = "ERR_TIMEOUT";
                break;
            case Epos2Exception.ERR_MEMORY:
                return_text = "ERR_MEMORY";
                break;
            case Epos2Exception.ERR_ILLEGAL:
                return_text = "ERR_ILLEGAL";
                break;
            case Epos2Exception.ERR_PROCESSING:
                return_text = "ERR_PROCESSING";
                break;
            case Epos2Exception.ERR_NOT_FOUND:
                return_text = "ERR_NOT_FOUND";
                break;
            case Epos2Exception.ERR_IN_USE:
                return_text = "ERR_IN_USE";
                break;
            case Epos2Exception.ERR_TYPE_INVALID:
                return_text = "ERR_TYPE_INVALID";
                break;
            case Epos2Exception.ERR_DISCONNECT:
                return_text = "ERR_DISCONNECT";
                break;
            case Epos2Exception.ERR_ALREADY_OPENED:
                return_text = "ERR_ALREADY_OPENED";
                break;
            case Epos2Exception.ERR_ALREADY_USED:
                return_text = "ERR_ALREADY_USED";
                break;
            case Epos2Exception.ERR_BOX_COUNT_OVER:
                return_text = "ERR_BOX_COUNT_OVER";
                break;
            case Epos2Exception.ERR_BOX_CLIENT_OVER:
                return_text = "ERR_BOX_CLIENT_OVER";
                break;
            case Epos2Exception.ERR_UNSUPPORTED:
                return_text = "ERR_UNSUPPORTED";
                break;
            case Epos2Exception.ERR_FAILURE:
                return_text = "ERR_FAILURE";
                break;
            default:
                return_text = String.format("%d", state);
                break;
        }
        return return_text;
    }   // End of function getEposExceptionText

    // Initialization method
    public void initializePrinter() throws Exception {
        // Create a new Printer object.
        printer = new Printer(8, 0, context);
        printer.setReceiveEventListener(this);
    }   // End of function initializePrinter

    /**
     * Nothing happens, and no failure message is published, unless the print-from setting starts
     * with "U". Each call starts its own thread, which reuses the single printer field.
     */
    public void printReceipt(Ticket ticket) {
        // Only print when the print order comes from the usher.
        if (QueueConfig.getInstance().getPrintFrom().startsWith(USHER_CODE))
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (PrinterInstance.this) {
                    boolean print_success = true;
                    try {
                        // A fresh Printer object is created for every job and replaces whatever
                        // the field held.
                        initializePrinter();
                        // Try to print here.
                        createReceipt(ticket);
                        printData();
                    } catch (Epos2Exception e) {
                        int errorState = e.getErrorStatus();
                        switch (errorState) {
                            case Epos2Exception.ERR_CONNECT:
                                // Printer fails to connect.
                                LogWriter.getInstance().appendErrorToLog(context, context.getString(R.string.error_printer_no_connection), true);
                                break;
                            default:
                                LogWriter.getInstance().appendErrorToLog(context, getEposExceptionText(errorState), false);
                                e.printStackTrace();
                                break;
                        }
                        // On failure the printer object is dropped here. On success it stays alive
                        // until onPtrReceive disconnects and clears it.
                        try { printer.disconnect(); } catch (Exception ignored) { }
                        deinitializePrinter();
                        print_success = false;
                        Log.d(TAG, "Error: " + getEposExceptionText(e.getErrorStatus()));
                    } catch (Exception e) {
                        // The "coverOpen" and "paperEmpty" texts must match the messages thrown in
                        // printData. A null message is mapped to "" because a switch on a null
                        // String throws.
                        switch (e.getMessage() == null ? "" : e.getMessage()) {
                            case "coverOpen":
                                LogWriter.getInstance().appendErrorToLog(context, context.getString(R.string.error_printer_cover_open), true);
                                break;
                            case "paperEmpty":
                                LogWriter.getInstance().appendErrorToLog(context, context.getString(R.string.error_printer_paper_end), true);
                                break;
                            default:
                                LogWriter.getInstance().appendErrorToLog(context, Log.getStackTraceString(e), false);
                                e.printStackTrace();
                                break;
                        }
                        try { printer.disconnect(); } catch (Exception ignored) { }
                        deinitializePrinter();
                        print_success = false;
                    } finally {
                        // Only failures are published here. Success is published from onPtrReceive
                        // once the printer answers.
                        if (!print_success) {
                            // Notify the MQTT broker that the print has failed.
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("action", "printFailure");
                                MQTTUIMessenger.getInstance(context).publishToBroker("wo/gq/client", jsonObject.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    }
                }
            }).start(); // End of print-execution thread.
    }   // End of function printReceipt

    // Called to create a receipt. This is intended to be done in background thread.
    private void createReceipt(Ticket ticket) throws Exception {
        // Use the printer object to create a page.
        if (printer != null) {
            QueueCustomization qc = QueueCustomization.getInstance();

            final int NORMAL_TEXTSIZE = 28;
            final int NORMAL_TEXTSIZE_ENG = 22;
            final int NORMAL_STROKE_WIDTH = 1;
            final int BIG_0_TEXTSIZE = 200;
            final int BIG_1_TEXTSIZE = 180;
            final int BIG_2_TEXTSIZE = 152;
            final int ONE_LINE_GAP = 40;
            final int ONE_LINE_GAP_ENG = 30;
            final int ONE_LINE_SMALL_GAP = 25;
            final int NEXT_SECTION_GAP = 40;
            final float ALERT_BOX_STROKE_WIDTH = 4.5f;
            final int RECEIPT_WIDTH = 560;
            int receiptHeight = qc.getTicketHeight();  // The receipt is of the default length.

            // Extend the length if the number of people exceeds the threshold.
            if (Integer.parseInt(ticket.getNumOfPeople()) >= Integer.parseInt(QueueConfig.getInstance().getPaxWarning()))
                receiptHeight += qc.getTicketAlertHeight();  // Longer length for receipt.

            // yPos is the current text baseline, moved down as each section is drawn.
            int xPos = 0;
            int yPos = 30;

            Paint paint = new Paint();
            paint.setColor(Color.BLACK); // Set color to black
            paint.setStrokeWidth(NORMAL_STROKE_WIDTH); // Set stroke width
            paint.setStyle(Paint.Style.STROKE);

            // Create a new bitmap
            Bitmap receipt = Bitmap.createBitmap(RECEIPT_WIDTH, receiptHeight, Bitmap.Config.ARGB_4444);

            // Create a new canvas to draw text on
            Canvas canvas = new Canvas(receipt);

            // Draw the shop logo.
            Bitmap logo = BitmapFactory.decodeFile(ConfigManager.IMAGE_RECEIPT_DIR);
            // The subtraction is divided as integers before it becomes a float. A 300 px wide logo
            // gives (560 - 300) / 2 = 130. If the file cannot be decoded, logo is null and the job
            // fails in the generic catch.
            float adjustedXPos = (RECEIPT_WIDTH - logo.getWidth()) / 2;
            canvas.drawBitmap(logo, adjustedXPos, yPos, paint);
            yPos = yPos + logo.getHeight() + ONE_LINE_SMALL_GAP;

            paint.setStyle(Paint.Style.FILL); // Fill mode for text

            // Draw hot ticket information based on the ticket size.
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(NORMAL_TEXTSIZE);
            // First, estimate the position to draw the first string and try to align it with the second string.
            float estimateWaitingWidth = paint.measureText(qc.getTicketNoZh());

            // Shorter ticket numbers get larger text: under 3 characters uses 200, exactly 3 uses
            // 180, and longer ones use 152.
            if (ticket.getFullTicket().length() < 3)
                paint.setTextSize(BIG_0_TEXTSIZE);  // Regular width
            else if (ticket.getFullTicket().length() == 3)
                paint.setTextSize(BIG_1_TEXTSIZE);
            else
                paint.setTextSize(BIG_2_TEXTSIZE);

            // Get the dimension of the ticket string to position it.
            Rect bounds = new Rect();
            paint.getTextBounds(ticket.getFullTicket(), 0, ticket.getFullTicket().length(), bounds);

            // Draw the hot ticket information.
            adjustedXPos = xPos + estimateWaitingWidth + ((RECEIPT_WIDTH - estimateWaitingWidth) / 2.0f - (bounds.width() / 2));
            // The baseline is placed at yPos plus the glyph height, so the top of the number lands
            // near yPos.
            canvas.drawText(ticket.getFullTicket(), adjustedXPos, yPos + bounds.height(), paint);

            // Reset the paint style to default, mainly for Chinese text.
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(NORMAL_TEXTSIZE);

            // Draw the translations of the previous section.
            canvas.drawText(qc.getTicketNoZh(), xPos, yPos + (bounds.height() / 2) - ONE_LINE_GAP_ENG, paint);
            paint.setTextSize(NORMAL_TEXTSIZE_ENG);
            canvas.drawText(qc.getTicketNoEn(), xPos, yPos + (bounds.height() / 2), paint);

            yPos += bounds.height();

            // Draw the number of people in both Chinese and English.
            String peopleChi = qc.getNumOfPplZh();
            // Every "$" in the template is replaced with the number of people.
            peopleChi = peopleChi.replace("$", ticket.getNumOfPeople());
            String peopleEng = qc.getNumOfPplEn();
            peopleEng = peopleEng.replace("$", ticket.getNumOfPeople());

            paint.setTextSize(NORMAL_TEXTSIZE);
            // The Chinese line is drawn one gap above the current baseline and the English line on
            // it.
            canvas.drawText(peopleChi, xPos, yPos - ONE_LINE_GAP_ENG, paint);
            paint.setTextSize(NORMAL_TEXTSIZE_ENG);
            canvas.drawText(peopleEng, xPos, yPos, paint);
            yPos += NEXT_SECTION_GAP;

            // Draw the date and time information. Currently non-translatable.
            paint.setTextSize(NORMAL_TEXTSIZE_ENG);
            String datetime = ticket.getCreateDate() + " " + ticket.getCreateTime();
            canvas.drawText(datetime, xPos, yPos, paint);
            yPos += NEXT_SECTION_GAP;

            // Draw the shop address. Currently two sections of text.
            paint.setTextSize(NORMAL_TEXTSIZE);
            String[] shopAddress = QueueConfig.getInstance().getShopAddress().split("\n");
            for (int i = 0; i < shopAddress.length; i++) {
                canvas.drawText(shopAddress[i], xPos, yPos, paint);
                yPos += ONE_LINE_GAP_ENG;
            }

            paint.setTextSize(NORMAL_TEXTSIZE_ENG);
            String[] shopAddressEn = QueueConfig.getInstance().getShopAddressEN().split("\n");
            for (int i = 0; i < shopAddressEn.length; i++) {
                canvas.drawText(shopAddressEn[i], xPos, yPos, paint);
                // The last English address line does not advance yPos, because the section gap
                // below follows directly.
                if (i != shopAddressEn.length - 1) yPos += ONE_LINE_GAP_ENG;
            }

            yPos += NEXT_SECTION_GAP;

            // Draw shop telephone number.
            String shopTel = QueueConfig.getInstance().getShopTel();
            // The phone line and its gap are skipped when the number is empty.
            if (!shopTel.isEmpty()) {
                paint.setTextSize(NORMAL_TEXTSIZE);
                canvas.drawText(shopTel, xPos, yPos, paint);
                yPos += NEXT_SECTION_GAP;
            }

            // This is the same test that lengthened the bitmap, so the alert box only appears when
            // the extra height was added. A non-numeric pax value throws NumberFormatException,
            // and the job fails in the generic catch.
            if (Integer.parseInt(ticket.getNumOfPeople()) >= Integer.parseInt(QueueConfig.getInstance().getPaxWarning())) {
                // Draw the alert message inside a box.
                int savedYPos = yPos;

                String[] alertMessage = qc.getAlertZh().split("\n");
                String[] alertMessageEn = qc.getAlertEn().split("\n");
                paint.setStyle(Paint.Style.STROKE); // Stroke mode for the box

                Rect bounds1 = new Rect();
                paint.getTextBounds(qc.getAlertZh(), 0, qc.getAlertZh().length(), bounds1);

                paint.setStrokeWidth(ALERT_BOX_STROKE_WIDTH); // Increase the stroke width
                // The box spans the full width and is sized from the line counts. With yPos 700,
                // two Chinese lines and two English lines: top = 700 - 40 + 10 = 670 and bottom =
                // 700 + 80 + 60 - 30 = 810.
                canvas.drawRect(xPos, yPos - ONE_LINE_GAP + 10, RECEIPT_WIDTH, (savedYPos + (ONE_LINE_GAP * alertMessage.length) + ONE_LINE_GAP_ENG * alertMessageEn.length) - 20 - 10, paint);
                paint.setStyle(Paint.Style.FILL); // Fill mode for text

                paint.setTextSize(NORMAL_TEXTSIZE);
                for (String s : alertMessage) {
                    // The text is inset a few pixels from the box edge at x = 0.
                    canvas.drawText(s, 5, yPos, paint);
                    yPos += ONE_LINE_GAP_ENG;
                }
                paint.setTextSize(NORMAL_TEXTSIZE_ENG);
                for (String s : alertMessageEn) {
                    canvas.drawText(s, 4, yPos, paint);
                    yPos += ONE_LINE_GAP_ENG;
                }
                // The baseline is reset from the line counts instead of keeping the drawn advance.
                // Two Chinese lines add 80 here against 60 drawn, leaving 20 extra below the box.
                yPos = (savedYPos + (ONE_LINE_GAP * alertMessage.length) + ONE_LINE_GAP_ENG * alertMessageEn.length);
            }

            // Draw the description of the hot ticket.
            paint.setTextSize(NORMAL_TEXTSIZE);
            String[] expireDescription = qc.getExpiredZh().split("\n");
            for (String s : expireDescription) {
                canvas.drawText(s, xPos, yPos, paint);
                yPos += ONE_LINE_GAP_ENG;
            }
            paint.setTextSize(NORMAL_TEXTSIZE_ENG);
            expireDescription = qc.getExpiredEn().split("\n");
            for (String s : expireDescription) {
                canvas.drawText(s, xPos, yPos, paint);
                yPos += ONE_LINE_GAP_ENG;
            }

            // Add the bitmap to the printer via its library.
            // But first add an action to put the image at the center of the page.

            // Rotate the bitmap by 180 degrees before printing.
            Matrix matrix = new Matrix();
            matrix.postRotate(180);
            printer.addTextAlign(1);
            // The fixed receipt height is printed in full. Anything drawn below receiptHeight is
            // clipped, so the configured ticket heights must fit all the text.
            Bitmap receiptBitmap = Bitmap.createBitmap(receipt, 0, 0, RECEIPT_WIDTH, receiptHeight, matrix, true);
            printer.addImage(receiptBitmap, 0, 0, receiptBitmap.getWidth(), receiptBitmap.getHeight(),
                    1, 0, 0, -2.0, 2);

            // Add the cut.
            printer.addCut(1);
        }
        // End of creating the receipt via a Printer class.
    }   // End of function createReceipt

    // Time to actually print the data. Connect to the printer and set up a command. Followed by waiting for feedback.
    private void printData() throws Exception {
        if (printer == null)
            return;

        // Get the destination of the printer.
        SharedPreferences pref = ConfigManager.getInstance(context).getConfigPref();
        // The ePOS2 target is "TCP:" followed by the stored IP, or the resource default if none is
        // stored.
        String printerIp = "TCP:" + pref.getString(context.getString(R.string.pref_printer_ip), context.getString(R.string.def_printer_ip));

        // Connect to the printer based on the given IP address.
        printer.connect(printerIp, -2);

        PrinterStatusInfo status = printer.getStatus();
        // Any connection value other than 1 becomes ERR_CONNECT, so printReceipt logs the
        // no-connection message.
        if (status.getConnection() == 1) {
            // Get current printer status. Check if the printer is online and ready.
            // If anything goes wrong, throw an exception.
            if (status.getOnline() != 1) {
                if (status.getCoverOpen() == 1)
                    throw new Exception("coverOpen");
                else if (status.getPaper() == 2)
                    throw new Exception("paperEmpty");
            }
            // If the remaining paper is nearly used up, trigger an alert notification.
            if (status.getPaper() == 1)
                LogWriter.getInstance().appendErrorToLog(context, context.getString(R.string.error_printer_paper_near_end), true);
            // Try to print.
            printer.beginTransaction();
            // sendData returns before printing finishes. The result arrives in onPtrReceive, which
            // ends the transaction and disconnects.
            printer.sendData(-2);
        } else {    // Printer is not connected.
            throw new Epos2Exception(Epos2Exception.ERR_CONNECT);
        }
    }   // End of function printData


    /**
     * If ending the transaction or disconnecting throws, the remaining steps still run.
     */
    private void disconnectPrinter() {
        try {
            printer.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            printer.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        deinitializePrinter();
    }   // End of function disconnectPrinter

    /**
     * Requires a non-null printer. It clears buffered commands and detaches this listener before
     * dropping the object.
     */
    private void deinitializePrinter() {
        printer.clearCommandBuffer();
        printer.setReceiveEventListener(null);
        printer = null;
    }   // End of function deinitializePrinter

    @Override
    public void onPtrReceive(final Printer printerObj, final int code, final PrinterStatusInfo status, final String printJobId) {
        // Runs off the SDK callback thread. "printFinish" is published only for a successful
        // result code, otherwise "printFailure".
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (PrinterInstance.this) {
                    Printer current = printer;
                    printer = printerObj;
                    disconnectPrinter();
                    if (current != printerObj) printer = current;
                }
                // Notify the MQTT broker that the print has completed or failed.
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("action", code == Epos2CallbackCode.CODE_SUCCESS ? "printFinish" : "printFailure");
                    MQTTUIMessenger.getInstance(context).publishToBroker("wo/gq/client", jsonObject.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }   // End of function onPtrReceive
}   // End of class definition

/*
 * Drives an on-screen number pad that types into one of two buttons used as input boxes, one for
 * party size and one for a phone number. The digits 1 to 9, a reset key and 0 are always present,
 * and a fast-pass toggle is appended when allowed, so the pad has 11 or 12 keys. selectedBox
 * decides which box a key press changes, and tapping a box moves that focus while updateEditTextUI
 * repaints both backgrounds. Callers read the typed text from their own buttons and the toggle
 * from isFastpass.
 */
package com.fenletor.usher.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.fenletor.usher.R;
import com.fenletor.usher.common.QueueConfig;
import com.fenletor.usher.common.QueueCustomization;

import java.util.ArrayList;
import java.util.Arrays;

public class NumPadAdapter extends BaseAdapter {

    private static final int EDITTEXT_NUM_OF_PPL = 1;
    private static final int EDITTEXT_TEL_NO = 2;
    /**
     * Negative values mark keys that are not digits, which lets getView separate digits with value
     * >= 0.
     */
    private static final int NUMPAD_RESET = -1;
    private static final int NUMPAD_FASTPASS = -2;

    private final ArrayList<Integer> numPadButtons = new ArrayList<>(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9,
            NUMPAD_RESET, 0));

    private Context context;
    private Button numOfPpl;
    private Button telNo;
    private int selectedBox;
    private boolean fastpass = false;


    public NumPadAdapter(Context context, Button numOfPpl, Button telNo, boolean noFastpass) {
        this.context = context;
        this.numOfPpl = numOfPpl;
        this.telNo = telNo;
        // The party-size box takes focus first when present; if both boxes are null, selectedBox
        // stays 0 and digit keys change nothing.
        if (numOfPpl!=null) selectedBox = EDITTEXT_NUM_OF_PPL;
        else if (telNo!=null) selectedBox = EDITTEXT_TEL_NO;
        // Draws the initial focus highlight, which is only possible when both boxes exist.
        if (numOfPpl!=null && telNo!=null) updateEditTextUI();

        if (!noFastpass && QueueConfig.getInstance().hasFastPass()) // FastPass button
            numPadButtons.add(NUMPAD_FASTPASS);
    }

    public boolean isFastpass() {
        return fastpass;
    }


    private Button getSelectedEditText() {
        if (selectedBox == EDITTEXT_NUM_OF_PPL) return numOfPpl;
        else if (selectedBox == EDITTEXT_TEL_NO) return telNo;
        else return null;
    }

    private void updateEditTextUI() {
        if (numOfPpl==null || telNo==null) return;

        if (selectedBox == EDITTEXT_NUM_OF_PPL)
            numOfPpl.setBackgroundResource(R.drawable.number_bg_selected);
        else numOfPpl.setBackgroundResource(R.drawable.number_bg);

        if (selectedBox == EDITTEXT_TEL_NO)
            telNo.setBackgroundResource(R.drawable.number_bg_selected);
        else telNo.setBackgroundResource(R.drawable.number_bg);
    }

    @Override
    public int getCount() {
        return numPadButtons.size();
    }

    @Override
    public Object getItem(int position) {
        return numPadButtons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Button button = null;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.adapter_numpad, null);
            button = (Button) convertView;
            convertView.setTag(button);
        } else {
            button = (Button) convertView.getTag();
        }

        if (numOfPpl !=null) {
            // These box listeners are set again each time a key is drawn; each setOnClickListener
            // call replaces the previous one, so each box keeps exactly one listener.
            numOfPpl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedBox = EDITTEXT_NUM_OF_PPL;
                    updateEditTextUI();
                }
            });
        }

        if (telNo !=null) {
            telNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedBox = EDITTEXT_TEL_NO;
                    updateEditTextUI();
                }
            });
        }

        final QueueCustomization queueCustomization = QueueCustomization.getInstance();
        final int value = numPadButtons.get(position).intValue();
        if (value >= 0) {
            button.setText(value + "");
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedBox == EDITTEXT_NUM_OF_PPL) {
                        // Party size holds at most two digits, and a press on a full box starts
                        // over: "12" followed by 3 gives "3".
                        if (numOfPpl.getText().toString().length()>=2)
                            numOfPpl.setText("");
                        // A leading zero is dropped, so 0 on an empty box, or on a full box that
                        // was just cleared, leaves it empty: "12" followed by 0 gives "".
                        if (value==0 && numOfPpl.getText().toString().length() == 0) return;
                        String text = numOfPpl.getText().toString() + value;
                        numOfPpl.setText(text);
                    }
                    else if (selectedBox == EDITTEXT_TEL_NO) {
                        // The phone box stops at eight digits, and further presses are ignored
                        // instead of restarting the way party size does.
                        if (telNo.getText().toString().length()>=8)
                            return;
                        String text = telNo.getText().toString() + value;
                        telNo.setText(text);
                    }
                }
            });
        }

        // Reset button
        else if (value == NUMPAD_RESET) {
            button.setText(context.getString(R.string.numpad_reset));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getSelectedEditText().setText("");
                }
            });
        }
        else if (value == NUMPAD_FASTPASS) {
            button.setText(QueueConfig.getInstance().getVipTicketLabel());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flipping the flag and redrawing lets the colour block below repaint this key
                    // as on or off.
                    fastpass = !fastpass;
                    notifyDataSetChanged();
                }
            });
        }

        if (queueCustomization.isConfigLoadSuccess() == true) {
            // Only the fast-pass key has a selected look, and only while the toggle is on; every
            // other key gets the plain colours.
            if (value==NUMPAD_FASTPASS && fastpass) {
                button.setBackgroundColor(Color.parseColor(queueCustomization.getButtonSelectedBG()));
                button.setTextColor(Color.parseColor(queueCustomization.getButtonSelectedFont()));
            }
            else {
                button.setBackgroundColor(Color.parseColor(queueCustomization.getBackground()));
                button.setTextColor(Color.parseColor(queueCustomization.getFont()));
            }
        }
        return convertView;
    }

}

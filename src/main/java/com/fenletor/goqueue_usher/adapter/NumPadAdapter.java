/*
 * Backs a keypad that types digits into one of two buttons used as input fields: a party size and
 * a phone number. The constructor builds the key list and picks the starting target field. getView
 * binds each key, and it also rebinds the two field buttons so that tapping a field makes it the
 * target. Digit and reset keys edit the target's text directly. The fast-pass key only flips a
 * flag, which callers read through isFastpass, and then redraws the keys.
 */
package com.fenletor.goqueue_usher.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.fenletor.goqueue_usher.R;
import com.fenletor.goqueue_usher.common.QueueConfig;
import com.fenletor.goqueue_usher.common.QueueCustomization;

import java.util.ArrayList;
import java.util.Arrays;

public class NumPadAdapter extends BaseAdapter {
    /**
     * Negative codes mark the non-digit keys, so getView can tell them apart from the digits 0 to
     * 9 by sign.
     */
    private static final int NUMPAD_RESET = -1;
    private static final int NUMPAD_FASTPASS = -2;
    private static final int EDITTEXT_NUM_OF_PPL = 1;
    private static final int EDITTEXT_TEL_NO = 2;

    /**
     * Keys are in this order: 1 to 9, reset, 0, then the fast-pass key when it is added. A key's
     * place in this list is its adapter position.
     */
    private final ArrayList<Integer> numPadButtons;

    private Context context;
    private Button numOfPpl;
    private Button telNo;

    /**
     * The field that key presses go to. It stays 0, which matches neither constant, when both
     * field buttons are null.
     */
    private int selectedBox;

    private boolean fastpass;

    public NumPadAdapter(Context context, Button numOfPpl, Button telNo, boolean editMode) {
        numPadButtons = new ArrayList<>(Arrays.asList(1,2,3,4,5,6,7,8,9,NUMPAD_RESET,0));
        fastpass = false;
        this.context = context;
        this.numOfPpl = numOfPpl;
        this.telNo = telNo;
        // When both fields are present, the party-size field is the first target.
        if (numOfPpl != null) {
            selectedBox = EDITTEXT_NUM_OF_PPL;
        } else if (telNo != null) {
            selectedBox = EDITTEXT_TEL_NO;
        }

        // Highlighting is only needed when there are two fields to choose between.
        if (numOfPpl != null && telNo != null) {
            updateEditTextUI();
        }

        // The fast-pass key is appended only outside edit mode and only when the loaded config
        // offers it, which gives 12 keys instead of 11.
        if (!editMode && QueueConfig.getInstance().hasFastPass()) {
            numPadButtons.add(NUMPAD_FASTPASS);
        }
    }

    public boolean isFastpass() {
        return fastpass;
    }

    /**
     * Returns null when no field is targeted.
     */
    private Button getSelectedEditText() {
        if (selectedBox == EDITTEXT_NUM_OF_PPL) {
            return numOfPpl;
        } else if (selectedBox == EDITTEXT_TEL_NO) {
            return telNo;
        } else {
            return null;
        }
    }


    private void updateEditTextUI() {
        if (numOfPpl != null && telNo != null) {
            numOfPpl.setBackgroundResource(selectedBox == EDITTEXT_NUM_OF_PPL ? R.drawable.number_bg_selected : R.drawable.number_bg);
            telNo.setBackgroundResource(selectedBox == EDITTEXT_TEL_NO ? R.drawable.number_bg_selected : R.drawable.number_bg);
        }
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
        Button viewItem;
        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_numpad, null);
            viewItem = (Button) (convertView);
            convertView.setTag(viewItem);
        }
        else
        {
            viewItem = (Button) (convertView.getTag());
        }

        // These field listeners are set again on every getView call, and each call replaces the
        // previous listener with an identical one.
        if (numOfPpl != null) {
            numOfPpl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedBox = EDITTEXT_NUM_OF_PPL;
                    updateEditTextUI();
                }
            });
        }

        if (telNo != null) {
            telNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedBox = EDITTEXT_TEL_NO;
                    updateEditTextUI();
                }
            });
        }

        QueueCustomization qc = QueueCustomization.getInstance();

        final int button = numPadButtons.get(position);
        // The sign decides the key kind: zero and above are digits, and negative values are the
        // special keys.
        if (button >= 0) {
            viewItem.setText("" + button);
            viewItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedBox == EDITTEXT_NUM_OF_PPL) {

                        // The party size holds at most two digits. A press when it already has two
                        // clears it first, so "12" followed by 3 gives "3".
                        if (numOfPpl.getText().toString().length() >= 2) {
                            numOfPpl.setText("");
                        }

                        // Zero is ignored on an empty field, so there is no leading zero: ""
                        // followed by 0 stays "", while "1" followed by 0 gives "10".
                        if (button != 0 || numOfPpl.getText().toString().length() != 0) {
                            String newText = numOfPpl.getText().toString() + button;
                            numOfPpl.setText(newText);
                        }
                    } else if (selectedBox == EDITTEXT_TEL_NO) {
                        // Phone digits stop being added once the text reaches 8 characters.
                        if (telNo.getText().toString().length() < 8) {
                            String newText = telNo.getText().toString() + button;
                            telNo.setText(newText);
                        }
                    }
                }
            });
        } else if (button == NUMPAD_RESET) {
            viewItem.setText(context.getString(R.string.numpad_reset));
            viewItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getSelectedEditText().setText("");
                }
            });
        } else if (button == NUMPAD_FASTPASS) {
            viewItem.setText(QueueConfig.getInstance().getVipTicketLabel());
            viewItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the flag changes here. The redraw lets the colour block below repaint
                    // this key with the selected colours.
                    fastpass = !fastpass;
                    notifyDataSetChanged();
                }
            });
        }

        // Colours are applied only after the customization has loaded; otherwise the layout's own
        // look stays. Color.parseColor throws IllegalArgumentException on a string it cannot
        // parse.
        if (qc.isConfigLoadSuccess()) {
            if (button == NUMPAD_FASTPASS && fastpass) {
                viewItem.setBackgroundColor(Color.parseColor(qc.getButtonSelectedBG()));
                viewItem.setTextColor(Color.parseColor(qc.getButtonSelectedFont()));
            } else {
                viewItem.setBackgroundColor(Color.parseColor(qc.getBackground()));
                viewItem.setTextColor(Color.parseColor(qc.getFont()));
            }
        }

        return convertView;
    }
}

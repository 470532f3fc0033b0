/*
 * Compound settings row that inflates a title, subtitle, hint, title icon, action icon, action
 * button and switch into itself, then applies any XML attributes to them. The text setters hide
 * their view when given empty text, and the icon setter hides on resource id 0, so unset
 * attributes leave those parts collapsed. Switch changes reach a single OnToggleListener. That
 * listener is attached only after the attributes are applied, so the initial toggled state from
 * XML is not reported.
 */
package com.obtazo.swiftlink.mirror.ui;

import app.util.UiUtil;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.obtazo.swiftlink.mirror.R;

public class ToggleItem extends LinearLayout {
    private ImageView actionIconView;
    private Button actionButton;

    public interface OnToggleListener {
        void onToggle(ToggleItem item, boolean isOn);
    }

    private OnToggleListener toggleListener;
    private SwitchCompat switchView;
    private TextView titleView;
    private TextView subTitleView;

    private TextView hintView;

    private ImageView titleIconView;

    public ToggleItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // Inflated with this as the root, so the layout's children are attached here and the
        // lookups below find them.
        final    View view = LayoutInflater.from(context).inflate(R.layout.toggleitem, this);

        this.titleView = (TextView)view.findViewById(R.id.titleview);
        this.subTitleView = (TextView)view.findViewById(R.id.subtitleview);
        this.hintView = (TextView)view.findViewById(R.id.hintview);
        this.titleIconView = (ImageView)view.findViewById(R.id.titleicon);
        this.actionIconView = (ImageView)view.findViewById(R.id.actionicon);
        this.actionButton = (Button)view.findViewById(R.id.action_button);
        this.switchView = (SwitchCompat)view.findViewById(R.id.toggle);
        if(attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ToggleItem);
            this.setTitle(typedArray.getText(R.styleable.ToggleItem_toggle_title));
            this.setSubTitle(typedArray.getText(R.styleable.ToggleItem_toggle_subtitle));
            // Defaults when an attribute is absent: switch hidden, switch off, action icon hidden,
            // and title icon id 0, which hides the icon.
            this.setSwitchVisible(typedArray.getBoolean(R.styleable.ToggleItem_toggle_switch_visible, false));
            this.setToggled(typedArray.getBoolean(R.styleable.ToggleItem_toggle_toggled, false));
            this.setActionIconVisible(typedArray.getBoolean(R.styleable.ToggleItem_toggle_action_icon_visible, false));
            this.setHint(typedArray.getText(R.styleable.ToggleItem_toggle_hint));
            this.setTitleIcon(typedArray.getResourceId(R.styleable.ToggleItem_toggle_title_icon, 0));
            typedArray.recycle();
        }

        // Registered after setToggled above, so the starting state from XML does not reach the
        // listener; later setToggled calls that change the state do, because setChecked notifies
        // the change listener.
        this.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(toggleListener!=null) {
                    toggleListener.onToggle(ToggleItem.this, isChecked);
                }
            }
        });
    }

    public void setActionIconVisible(boolean isVisible) {
        actionIconView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Only the switch and the title follow the enabled state; the subtitle, hint and icons
        // keep their own.
        this.switchView.setEnabled(enabled);
        this.titleView.setEnabled(enabled);
    }

    public void setHint(CharSequence hint) {
        // An empty or null hint hides the view and returns early, so any earlier hint text stays
        // in place but hidden.
        this.hintView.setVisibility(TextUtils.isEmpty(hint)?View.GONE:View.VISIBLE);
        if(TextUtils.isEmpty(hint)) {
            return;
        } else {
            this.hintView.setText(hint);
        }

    }

    public void setOnToggleListener(OnToggleListener listener) {
        this.toggleListener = listener;
    }

    public void setSubTitle(CharSequence text) {
        // Unlike setHint, the text is set even when empty, so the hidden view is cleared as well.
        this.subTitleView.setVisibility(TextUtils.isEmpty(text)?View.GONE:View.VISIBLE);
        this.subTitleView.setText(text);
    }

    public void setSwitchVisible(boolean isVisible) {
        this.switchView.setVisibility(isVisible?View.VISIBLE:View.GONE);
    }

    public void setTitle(CharSequence text) {
        this.titleView.setVisibility(TextUtils.isEmpty(text)?View.GONE:View.VISIBLE);
        this.titleView.setText(text);
    }

    public void setTitleDrawableLeft(int id) {
        // Padding between the icon and the title text is 30 units scaled through UiUtil; the
        // drawable sits on the left at its intrinsic size.
        int scaleWidth = UiUtil.requireInstance().scaleWidth(30);
        this.titleView.setCompoundDrawablePadding(scaleWidth);
        this.titleView.setCompoundDrawablesWithIntrinsicBounds(id,0,0,0);
    }

    public void setTitleIcon(int resid) {
        // Resource id 0 means no icon and hides the view.
        this.titleIconView.setVisibility(resid ==0?View.GONE:View.VISIBLE);
        this.titleIconView.setImageResource(resid);
    }

    public void setToggled(boolean toggled) {
        this.switchView.setChecked(toggled);
        // The selected state mirrors the checked state, so drawables keyed on either one follow
        // the toggle.
        this.switchView.setSelected(toggled);
    }

    public void setSubTitle(int resid) {
        // The resource overloads resolve the string and reuse the CharSequence setters, so the
        // same empty-text hiding rules apply.
        this.setSubTitle(this.getResources().getString(resid));
    }

    public void setTitle(int resid) {
        this.setTitle(this.getResources().getString(resid));
    }

    public void setHint(int resid) {
        this.setHint(this.getResources().getString(resid));
    }
}

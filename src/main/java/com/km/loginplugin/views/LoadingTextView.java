/*
 * Builds a vertical overlay that centres a box with a background drawable, holding a rotating icon
 * above a white message line, and lets callers turn it on and off. initViews creates the child
 * views in code. It runs straight from the one-argument constructor, or from onFinishInflate when
 * the view comes from XML, so the setters and show/hide work only after one of those has run. show
 * makes the overlay visible and starts the loading animation on the icon, and hide takes it out of
 * layout and clears that animation.
 */
package com.km.loginplugin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvario.mypet.R;
import com.km.loginplugin.util.DensityUtil;

/**
 * LoadingTextView.
 * Loading overlay: a spinning icon with a message below it.
 */

public class LoadingTextView extends LinearLayout{

    /**
     * Created in initViews and null until then, so setImageSrc, show and hide need initViews to
     * have run.
     */
    private ImageView loadingIcon;
    private TextView messageView;

    /**
     * Used for XML inflation: the children are built later in onFinishInflate, not here.
     */
    public LoadingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LoadingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Instances created in code never get onFinishInflate, so the children are built right away.
     */
    public LoadingTextView(Context context) {
        super(context);
        initViews();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    /**
     * Starts INVISIBLE, so the overlay keeps its layout space but shows nothing until show is
     * called. The box is 152.6 by 94.47 dp, converted to pixels by DensityUtil. It holds a 33.45
     * dp square icon and the message 8.72 dp below it at a 15.26 dp text size.
     */
    private void initViews(){
        // Consume clicks so touches don't reach the views underneath
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        setVisibility(INVISIBLE);
        LinearLayout loadingLayout = new LinearLayout(getContext());
        loadingLayout.setLayoutParams(new LayoutParams(DensityUtil.dpToPx(152.6f), DensityUtil.dpToPx(94.47f)));
        loadingLayout.setOrientation(LinearLayout.VERTICAL);
        loadingLayout.setGravity(Gravity.CENTER);
        loadingLayout.setBackgroundResource(R.drawable.shape_loading_bg_black);
        addView(loadingLayout);

        loadingIcon = new ImageView(getContext());
        LayoutParams iconParams = new LayoutParams(
                DensityUtil.dpToPx(33.45f), DensityUtil.dpToPx(33.45f));
        iconParams.gravity = Gravity.CENTER_HORIZONTAL;
        loadingIcon.setLayoutParams(iconParams);
        loadingIcon.setBackgroundResource(R.drawable.loading);
        loadingLayout.addView(loadingIcon);

        messageView = new TextView(getContext());
        LayoutParams textParams = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.CENTER_HORIZONTAL;
        textParams.topMargin = DensityUtil.dpToPx(8.72f);
        messageView.setLayoutParams(textParams);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.26f);
        messageView.setTextColor(getResources().getColor(R.color.pure_white));
        loadingLayout.addView(messageView);
    }

    public TextView getTextView(){
        return messageView;
    }

    public void setText(CharSequence message){
        messageView.setText(message);
    }

    public void setText(int message){
        messageView.setText(message);
    }

    /**
     * Uses TextView's default unit, scaled pixels, unlike the dip size set in initViews.
     */
    public void setTextSize(float textSize){
        messageView.setTextSize(textSize);
    }

    public void setTextColor(int color){
        messageView.setTextColor(color);
    }

    /**
     * Sets the image content, which is drawn over the background drawable set in initViews and
     * does not replace it.
     */
    public void setImageSrc(int bgId){
        loadingIcon.setImageResource(bgId);
    }

    /**
     * Loads a fresh animation from R.anim.loading on every call and starts it on the icon, which
     * replaces any animation already running.
     */
    public void show(){
        setVisibility(VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.loading);
        loadingIcon.startAnimation(anim);
    }

    /**
     * Uses GONE, not the INVISIBLE set at start, so a hidden overlay no longer takes layout space.
     * Clearing the animation stops the icon.
     */
    public void hide(){
        setVisibility(GONE);
        loadingIcon.clearAnimation();
    }
}

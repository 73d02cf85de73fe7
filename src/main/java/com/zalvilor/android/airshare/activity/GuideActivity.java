/*
 * Decides at launch between a privacy consent splash, a one-page privacy policy screen, a
 * three-page introduction pager, or a quiet hand-off to MainActivity. All of these live in one
 * inflated layout whose sections are shown or hidden. Two flags read from UserPrefs when the
 * instance is built steer onCreate: needAgreePrivacy puts the consent splash first, and
 * firstLaunch then leads to the intro pages. With both flags false, the activity waits 500 ms and
 * leaves. The start button clears needAgreePrivacy and saves that, and goToMainActivity saves that
 * the first launch is over. The adapter field is replaced on each screen change, and onKeyDown
 * reads its page count to tell which screen is showing.
 */
package com.zalvilor.android.airshare.activity;

import android.animation.ArgbEvaluator;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvilor.android.airshare.adapter.ViewPagerAdapter;
import com.zalvilor.android.airshare.utils.ToastUtils;
import com.zalvilor.android.airshare.utils.UserPrefs;
import com.zalvilor.android.hishare.R;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private View checkGroup;
    private Button startButton;
    private CheckBox agreeCheckBox;
    /**
     * prefs must stay declared above firstLaunch and needAgreePrivacy, because field initializers
     * run in textual order and both of those read from it.
     */
    private UserPrefs prefs = new UserPrefs();
    private ViewPagerAdapter adapter = new ViewPagerAdapter();
    /**
     * Indicator dots taken from the point_parent layout in initViews. onPageScrolled uses indexes
     * 0 and 1, so that layout needs at least two children.
     */
    private List<View> pointViews = new ArrayList<>();


    private View guideRootView;

    private RelativeLayout parentLayout;
    private View guideBottom;

    private Button openPageButton;

    /**
     * Read once per instance. goToMainActivity changes the stored preference but not this field,
     * so the is_first extra carries the value from launch.
     */
    private boolean firstLaunch = prefs.isFirstInstall();
    /**
     * Cleared in memory and in preferences together when the start button is pressed with the box
     * checked.
     */
    private boolean needAgreePrivacy = prefs.isFirstInstallGdpr();
    private View splashParent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the launching intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT, this new instance
        // finishes at once without inflating anything.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        // The root is inflated before setContentView so that initViews and the screen builders can
        // find views on it; the content view is set only after the first screen has been chosen.
        guideRootView = LayoutInflater.from(this).inflate(R.layout.activity_guide, null);
        initViews();
        if (needAgreePrivacy) {
            showSplashAgree();
        } else if (firstLaunch) {
            setupGuidePages();
        }
        setContentView(guideRootView);
        // This runs after setContentView because the timed hand-off is an animation on the root
        // view, which must be attached to play and to report its end.
        if (!firstLaunch && ! needAgreePrivacy) {
            fadeOutToMain();
        }
    }

    /**
     * Replaces the pager content with a single privacy policy page and hides the splash and the
     * intro footer. onKeyDown treats an adapter with exactly one page as this screen.
     */
    final void showPrivacyPolicy() {
        adapter = new ViewPagerAdapter();
        splashParent.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
        guideBottom.setVisibility(View.GONE);
        View view = View.inflate(this, R.layout.dialog_privacy_policy, null);
        setupPrivacyDialog(view);
        adapter.addView(view);
        viewPager.setAdapter(adapter);
    }

    /**
     * Builds the three intro pages in order and registers this activity for scroll callbacks,
     * which then recolor the background and swap the footer on the last page.
     */
    private void setupGuidePages() {
        adapter = new ViewPagerAdapter();
        splashParent.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
        guideBottom.setVisibility(View.VISIBLE);
        checkGroup.setVisibility(View.GONE);

        View view = View.inflate(this, R.layout.layout_guideview_first, null);
        adapter.addView(view);

        view = View.inflate(this, R.layout.layout_guideview_second, null);
        adapter.addView(view);

        view = View.inflate(this, R.layout.layout_guideview_three, null);
        adapter.addView(view);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);
    }


    /**
     * Formats the policy content string with the link text, then makes the first occurrence of the
     * link text blue and clickable, so a tap opens PrivacyActivity. The formatted text must
     * contain the link text; otherwise indexOf gives -1 and setSpan rejects the range.
     */
    private void setPrivacyLinkText(TextView privacyLink) {
        String privacyText = getString(R.string.main_dialog_privacy_content5);
        String privacyLinkText = getString(R.string.main_dialog_privacy_policy);
        privacyText = String.format(privacyText, privacyLinkText);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(privacyText);
        ClickableSpan clickableSpan= new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(GuideActivity.this, PrivacyActivity.class);
                startActivity(intent);
            }
        };
        int startIndex = privacyText.indexOf(privacyLinkText);
        int endIndex = startIndex + privacyLinkText.length();
        spannableStringBuilder.setSpan(clickableSpan, startIndex , endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#FF2488FD"));
        spannableStringBuilder.setSpan(colorSpan, startIndex , endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyLink.setText(spannableStringBuilder);
        // Without LinkMovementMethod, the TextView does not pass taps to the ClickableSpan.
        privacyLink.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Wires the policy page so that both choices return to the consent splash: agree checks the
     * box and disagree unchecks it. The user still has to press start to continue.
     */
    private void setupPrivacyDialog(View view) {
        checkGroup.setVisibility(View.GONE);
        // One drawable instance backs both bullet lines, and setDrawableWithOffset gives it the
        // same bounds each time.
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_privacy_policy_dot);
        setDrawableWithOffset(drawable, (TextView) view.findViewById(R.id.privacy_policy_3));
        setDrawableWithOffset(drawable, (TextView) view.findViewById(R.id.privacy_policy_4));
        parentLayout.setBackgroundResource(R.color.white);
        view.findViewById(R.id.disagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreeCheckBox.setChecked(false);
                showSplashAgree();
            }
        });

        view.findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreeCheckBox.setChecked(true);
                showSplashAgree();
            }
        });
        TextView privacyLink = (TextView) view.findViewById(R.id.link);
        setPrivacyLinkText(privacyLink);

    }

    @Override
    protected void initViews() {

        LinearLayout pointLinearLayout = (LinearLayout) guideRootView.findViewById(R.id.point_parent);
        for (int i = 0; i < pointLinearLayout.getChildCount(); i++) {
            pointViews.add(pointLinearLayout.getChildAt(i));
        }
        checkGroup = guideRootView.findViewById(R.id.viewGroupCheck);
        startButton = (Button) guideRootView.findViewById(R.id.start_button);
        agreeCheckBox = (CheckBox) guideRootView.findViewById(R.id.check_box_agree);
        openPageButton = (Button) guideRootView.findViewById(R.id.openpage);
        parentLayout = (RelativeLayout) guideRootView.findViewById(R.id.parent);
        viewPager = (ViewPager) guideRootView.findViewById(R.id.viewpage);
        guideBottom = guideRootView.findViewById(R.id.guide_bottom);
        splashParent = guideRootView.findViewById(R.id.splash_parent);
        // next, skip and the open-page button are routed to onClick here; the start button and the
        // agree box are hooked up later, in showSplashAgree.
        guideRootView.findViewById(R.id.next).setOnClickListener(this);
        guideRootView.findViewById(R.id.skip).setOnClickListener(this);

        openPageButton.setOnClickListener(this);
    }

    /**
     * 500毫秒后进入内页
     */
    private void fadeOutToMain() {
        checkGroup.setVisibility(View.GONE);
        // An alpha change from 1 to 1 leaves the view unchanged, so this animation only acts as a
        // 500 ms timer whose end callback opens MainActivity.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 1f);
        alphaAnimation.setDuration(500);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                goToMainActivity();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        guideRootView.startAnimation(alphaAnimation);
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.start_button:
                // Moving on requires the consent box. The choice is saved before continuing, so
                // the next launch skips the splash.
                if (agreeCheckBox.isChecked()) {
                    prefs.setFirstInstallGdpr(false);
                    needAgreePrivacy = false;
                    if (firstLaunch) {
                        setupGuidePages();
                    } else {
                        fadeOutToMain();
                    }
                } else {
                    ToastUtils.showShortToastRes(getApplicationContext(), R.string.main_gdpr_check_hint);
                }
                break;
            // Tapping the consent box itself opens the policy page, where agree or disagree then
            // sets the box explicitly.
            case R.id.check_box_agree:
                showPrivacyPolicy();
                break;

            case R.id.openpage:
            case R.id.skip:
                goToMainActivity();
                break;


            case R.id.next:
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                break;
        }
    }

    /**
     * Marks the first launch as done, then starts MainActivity or reorders it to the front,
     * passing the launch flag in is_first. It closes this screen with a slide transition, which
     * overridePendingTransition applies after startActivity and finish.
     */
    private void goToMainActivity() {
        prefs.setFirstInstall(false);
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("ShowUpdateDialog", true);
        intent.putExtra("is_first", firstLaunch);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.in_right_left, R.anim.out_right_left);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // An adapter with exactly one page means the policy page is showing. Any key then unchecks
        // the box and returns to the splash, and the event is consumed.
        if (adapter.getCount() == 1) {
            agreeCheckBox.setChecked(false);
            showSplashAgree();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While consent is still pending, back behaves as usual.
            if (needAgreePrivacy) {
                return super.onKeyDown(keyCode, event);
            } else {
                // Otherwise the event is not passed to the base class; it is reported as handled
                // only when this is not the first launch.
                return !firstLaunch;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        ArgbEvaluator argbEvaluator = new ArgbEvaluator();
        if (position == 0) {
            // This resource is overridden at once by the blended setBackgroundColor below.
            parentLayout.setBackgroundResource(R.color.guide_first_page_bg);
            int color = (Integer) argbEvaluator.evaluate(positionOffset, 0xFFA3E0ED, 0xFFFBD28E);
            parentLayout.setBackgroundColor(color);
            pointViews.get(0).setBackgroundResource(R.drawable.shape_guide_point_press);
            pointViews.get(1).setBackgroundResource(R.drawable.shape_guide_point_normal);
        } else if (position == 1) {
            parentLayout.setBackgroundResource(R.color.guide_second_page_bg);
            int color = (Integer) argbEvaluator.evaluate(positionOffset, 0xFFFBD28E, 0xFFA3E0ED);
            parentLayout.setBackgroundColor(color);
            guideBottom.setVisibility(View.VISIBLE);
            openPageButton.setVisibility(View.GONE);
            pointViews.get(0).setBackgroundResource(R.drawable.shape_guide_point_normal);
            pointViews.get(1).setBackgroundResource(R.drawable.shape_guide_point_press);
        } else {
            guideBottom.setVisibility(View.GONE);
            openPageButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int value) {

    }

    @Override
    public void onPageSelected(int value) {

    }

    /**
     * Passes size, alpha, color filter and opacity through to the wrapped drawable, but draws it
     * shifted vertically.
     */
    public class OffsetDrawable extends Drawable {
        private final Drawable wrapped;

        public OffsetDrawable(Drawable wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public int getIntrinsicWidth() {
            return wrapped.getIntrinsicWidth();
        }

        @Override
        public int getIntrinsicHeight() {
            return wrapped.getIntrinsicHeight();
        }

        @Override
        public void draw(Canvas canvas) {

            // Example: a canvas height of 100 and an intrinsic height of 20 give a translation of
            // -50 + 10 = -40, so the drawable moves 40 px up. save and restore keep the
            // translation from affecting later drawing.
            int offset = canvas.getHeight() / 2;

            canvas.save();
            canvas.translate(0, -offset + wrapped.getIntrinsicHeight() / 2);
            wrapped.draw(canvas);
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            wrapped.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter cf) {
            wrapped.setColorFilter(cf);
        }

        @Override
        public int getOpacity() {
            return wrapped.getOpacity();
        }
    }

    /**
     * Both the wrapper and the wrapped drawable get bounds starting 25 px down; a 12x12 dot gets
     * (0, 25, 12, 37). setCompoundDrawables, unlike the intrinsic-bounds variant, uses bounds
     * already set, so they must be set before it is called.
     */
    private void setDrawableWithOffset(Drawable drawable, TextView view) {
        OffsetDrawable offsetDrawable = new OffsetDrawable(drawable);
        drawable.setBounds(0, 25, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight() + 25);
        offsetDrawable.setBounds(0, 25, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight() + 25);
        view.setCompoundDrawables(offsetDrawable, null, null, null);
    }

    /**
     * Shows the consent splash and builds the agree box label from four pieces, each with its own
     * click target. text1 and the joining text open the policy page, while the underlined privacy
     * and service names open PrivacyActivity with the matching title. A new adapter with no pages
     * added replaces the old one, so onKeyDown no longer sees the policy page.
     */
    private void showSplashAgree() {
        adapter = new ViewPagerAdapter();
        splashParent.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.GONE);
        guideBottom.setVisibility(View.GONE);
        checkGroup.setVisibility(View.VISIBLE);

        int color = Color.parseColor("#000000");
        agreeCheckBox.setOnClickListener(this);
        startButton.setOnClickListener(this);

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

        String text1 = getString(R.string.main_splash_agree_text);
        String text2 = getString(R.string.main_splash_agree_privacy);
        String text3 = getString(R.string.main_splash_agree_server);

        // Each linked name is parsed from HTML into an underlined Spanned with a leading
        // non-breaking space. Its length therefore differs from the raw string, and the span
        // ranges below use the parsed length.
        Spanned spanned1 = Html.fromHtml("<html><body><U><font color="+ getResources().getColor(R.color.black)+">&#160" + text2 +" " + "</font></U></body></html>");
        Spanned spanned2 = Html.fromHtml("<html><body><U><font color="+ getResources().getColor(R.color.black)+">&#160" + text3 +" " + "</font></U></body></html>");


        spannableStringBuilder.append(text1);
        spannableStringBuilder.append(spanned1);

        ColorClickSpan colorClickSpan = new ColorClickSpan(color, false) {
            @Override
            public void onClick(View widget) {
                showPrivacyPolicy();
            }
        };


        spannableStringBuilder.setSpan(colorClickSpan, 0, text1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // start tracks where the next piece begins. Example: a 10-char text1 and an 8-char
        // spanned1 put the privacy span at 10..18 and the joining text from 18.
        int start = text1.length();

        ClickableSpan colorClickSpan1 = new ColorClickSpan(color, true) {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(GuideActivity.this, PrivacyActivity.class);
                intent.putExtra("PAGE_TITLE", R.string.main_splash_agree_privacy);
                startActivity(intent);
            }
        };

        spannableStringBuilder.setSpan(colorClickSpan1, start, start + spanned1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        String text4 = getString(R.string.main_splash_and_text);
        spannableStringBuilder.append(text4);

        ColorClickSpan colorClickSpan2 = new ColorClickSpan(color, false) {
            @Override
            public void onClick(View widget) {
                showPrivacyPolicy();

            }
        };

        start += spanned1.length();
        spannableStringBuilder.setSpan(colorClickSpan2, start, start + text4.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append(spanned2);

        ColorClickSpan colorClickSpan3 = new ColorClickSpan(color, true) {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(GuideActivity.this, PrivacyActivity.class);
                intent.putExtra("PAGE_TITLE", R.string.main_splash_agree_server);
                startActivity(intent);
            }
        };

        start += text4.length();

        spannableStringBuilder.setSpan(colorClickSpan3, start, start + spanned2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        agreeCheckBox.setText(spannableStringBuilder);
        agreeCheckBox.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * A ClickableSpan whose text keeps a fixed color and a chosen underline setting, overriding
     * the link color and the forced underline that the base class applies.
     */
    abstract class ColorClickSpan extends ClickableSpan {

        private final boolean underlined;
        private final int color;

        public ColorClickSpan(int color, boolean underlined) {
            this.color = color;
            this.underlined = underlined;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(color);
            ds.setUnderlineText(underlined);
        }
    }
}

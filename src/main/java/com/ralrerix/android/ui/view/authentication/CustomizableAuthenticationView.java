/*
 * Builds a configurable login screen from a template map. It inflates a fixed layout, styles the
 * logo, background, title, header, footer, buttons and an optional forgot-password link from the
 * "configuration" entry, and adds one row per supported parameter item to an
 * AuthenticationParametersView. Login collects the rows' values and passes them to the listener.
 * Cancel, and a Back release while no text field has reported the keyboard as open, report a
 * cancel. setupWithParameters must run first, since it stores the listener and builds the views
 * that the getter and setter use.
 */
package com.ralrerix.android.ui.view.authentication;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.AuthenticationSettings;
import com.ralrerix.android.websdk.R;

import java.util.Map;

public class CustomizableAuthenticationView extends MobileLoginView {
    TextView errorMessageView;
    AuthenticationParametersView parametersView;
    /**
     * One flag shared by all text and password fields; the last keyboard event from any field sets
     * it.
     */
    boolean isKeyboardOpen;

    public CustomizableAuthenticationView(Context context) {
        super(context);
    }

    public AuthenticationParametersView getParametersView() {
        return parametersView;
    }

    public void addKeyboardListener(AuthenticationTextField textField) {
        textField.setOnKeyboardStatusListener(new AuthenticationTextField.OnKeyboardStatusListener() {
            
            @Override
            public void onKeyboardStatusChange(View v, boolean isKeyboardShown) {
                isKeyboardOpen = isKeyboardShown;
            }
            
        });
    }
    
    /**
     * Applies only the color and font family from textParameters; size and style come from the
     * layout.
     */
    public void initTextView(TextView textView, Map textParameters) {
        int fontColor = AuthenticationSettings.fontColor(textParameters);
        String fontName = AuthenticationSettings.fontName(textParameters);
        textView.setTextColor(fontColor);
        Typeface cr = Typeface.create(fontName, Typeface.NORMAL);
        textView.setTypeface(cr);
    }
    
    // parse the parameter from the template and set to the view
    public void initView(Map<String, Object> promptViewParameters) {
        // The "configuration" entry holds the styling and the parameter list; the "name" entry
        // becomes the title.
        Map authenticationSetting = (Map)promptViewParameters.get("configuration");
        // Inflating with this view as root attaches the layout to it, so the findViewById calls
        // below resolve in it.
        inflate(getContext(), R.layout.authentication_view, this);
        
        // initLogoView
        ImageView imageView = (ImageView)findViewById(R.id.logo_view);
        String drawableName = AuthenticationSettings.iconImage(authenticationSetting);
        imageView.setImageResource(AuthenticationSettings.getDrawableID(drawableName));
        
        // initBackgroundView
        View backgroundView = findViewById(R.id.custom_authentication_view);
        int backgroundColor = AuthenticationSettings.backgroundColor(authenticationSetting);
        backgroundView.setBackgroundColor(backgroundColor);
        
        // initTitleTextView
        String name = (String) promptViewParameters.get("name");        
        // Without a name the title view keeps whatever the layout gives it.
        if (name != null) {
            TextView titleTextView = (TextView)findViewById(R.id.title_text);
            titleTextView.setText(name);
            initTextView(titleTextView, AuthenticationSettings.titleParameters(authenticationSetting));
        }        
        
        // initHeaderTextView
        TextView headerTextView = (TextView)findViewById(R.id.header_text);
        headerTextView.setText(AuthenticationSettings.headerText(authenticationSetting));
        initTextView(headerTextView, AuthenticationSettings.headerParameters(authenticationSetting));
        
        errorMessageView =  (TextView)findViewById(R.id.error_message);
        
        // initCustomAuthenticationView
        parametersView = (AuthenticationParametersView) findViewById(R.id.custom_login);
        Object[] authenticationParameters = AuthenticationSettings.authenticationParameters(authenticationSetting);
        // Items that are not maps, or have an unknown type, are skipped, yet they still count
        // toward the length used by the sizing checks below.
        for (Object authenticationItemObject : authenticationParameters) {
            if (authenticationItemObject instanceof Map) {
                Map authenticationItem = (Map)authenticationItemObject;
                AuthenticationParameterView authenticationParameterView = null;
                switch (AuthenticationSettings.authenticationItemType(authenticationItem))
                {
                    case AuthenticationSettings.AuthenticationItemTypeTextField:
                        authenticationParameterView = new AuthenticationTextField(getContext());
                        addKeyboardListener((AuthenticationTextField)authenticationParameterView);
                        break;
                    case AuthenticationSettings.AuthenticationItemTypePasswordTextField:
                        authenticationParameterView = new AuthenticationPasswordTextField(getContext());
                        addKeyboardListener((AuthenticationPasswordTextField)authenticationParameterView);
                        break;
                    case AuthenticationSettings.AuthenticationItemTypeList:
                        authenticationParameterView = new AuthenticationDropdownView(getContext());
                        break;
                    default:
                        break;
                }
                
                if(authenticationParameterView != null) {
                    authenticationParameterView.init(authenticationItem);
                    parametersView.addView(authenticationParameterView);
                }
            }
        }
        
        // More than four items gives the scroll view a fixed maximum height. If a phone check
        // below also matches, it runs later and its height wins.
        if (needEnableScroll(authenticationParameters)) {
            ScrollView scrollView = (ScrollView)findViewById(R.id.scroll_view);
            
            Resources res = getContext().getResources();
            // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating.
            int maxHeight = (int)(res.getDimension(R.dimen.authentication_parameters_max_height) + 0.5f);
            scrollView.getLayoutParams().height = maxHeight;
        }
        
        // On a tablet, exactly four items give the parameters table itself the maximum height
        // instead of the scroll view.
        if (needAdjustForTablet(authenticationParameters)) {
            Resources res = getContext().getResources();
            ViewGroup.LayoutParams layoutParam = parametersView.getLayoutParams();
            layoutParam.height = (int)(res.getDimension(R.dimen.authentication_parameters_max_height) + 0.5f);
        }
        
        if (needAdjustForPhone(authenticationParameters)) {
            Resources res = getContext().getResources();
            float itemHeight = res.getDimension(R.dimen.authentication_parameters_item_height);
            float topPadding = res.getDimension(R.dimen.authentication_parameters_top_padding);
            float bottomPadding = res.getDimension(R.dimen.authentication_parameters_bottom_padding);
            ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_view);
            // Shows two and a half rows plus padding; for example, with a 48 px item and 10 px
            // padding at top and bottom: 120 + 20 + 0.5 = 140.5, so the height is 140.
            scrollView.getLayoutParams().height = (int)(itemHeight * 2.5 + topPadding + bottomPadding + 0.5);
        }
        
        // initLoginButton
        Button loginButton = (Button)findViewById(R.id.ok_button); 
        loginButton.setText(AuthenticationSettings.loginButtonTitle(authenticationSetting));
        initTextView(loginButton, AuthenticationSettings.loginButtonParameters(authenticationSetting));
        loginButton.setEnabled(true);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The values are read from the rows when the button is tapped, so they reflect the
                // latest edits.
                if (listener != null) {
                    Map<String, Object> authenticationParameters = getAuthenticationParameters();
                    listener.loginPromptViewDidInputAuthenticationParameters(CustomizableAuthenticationView.this, authenticationParameters);
                }
            }
        });
        
        Button cancelButton = (Button)findViewById(R.id.cancel_button);
        cancelButton.setText(AuthenticationSettings.cancelButtonTitle(authenticationSetting));
        initTextView(cancelButton, AuthenticationSettings.cancelButtonParameters(authenticationSetting));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.loginPromptViewDidCancel(CustomizableAuthenticationView.this);
                }
            }
        });

        TextView footText = (TextView)findViewById(R.id.footer_text);
       
        footText.setText(AuthenticationSettings.footerText(authenticationSetting));
        initTextView(footText, AuthenticationSettings.footerParameters(authenticationSetting));
        
        // init forget password
        TextView forgetPasswordText = (TextView) this.findViewById(R.id.forget_password);
        @SuppressWarnings("unchecked")
        Map<String, Object> forgetPasswordMap = AuthenticationSettings.forgetPasswordParameters(authenticationSetting);
        
        // When the settings hold no forgot-password entry, the helper returns the shared empty
        // map, and the link view keeps its layout defaults.
        if (!forgetPasswordMap.equals(AuthenticationSettings.emptyMapObject))
        {
            initTextView(forgetPasswordText, AuthenticationSettings.forgetPasswordParameters(authenticationSetting));
            forgetPasswordText.setLinkTextColor(AuthenticationSettings.forgetPasswordFontColor(authenticationSetting));
            // The text is parsed as HTML, Linkify adds links for recognised patterns, and
            // LinkMovementMethod makes those links respond to taps.
            forgetPasswordText.setText(Html.fromHtml(AuthenticationSettings.forgetPasswordText(authenticationSetting)));
            Linkify.addLinks(forgetPasswordText, Linkify.ALL);
            forgetPasswordText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
    
    private boolean needAdjustForPhone(Object[] authenticationParameters) {
        // System display metrics describe the whole screen, not this window.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        if (!(MstrApplication.getInstance().isTablet())) {
            // Converts pixels to dp; for example, 1600 px at density 3.0 gives 533 dp, below the
            // 540 dp limit.
            int heightDp = (int)(metrics.heightPixels / metrics.density);
            if (heightDp < 540 && authenticationParameters.length > 2) {
                return true;
            }
        }
        return false;
    }
    
    private boolean needAdjustForTablet(Object[] authenticationParameters) {
        if (authenticationParameters.length == 4 && (MstrApplication.getInstance().isTablet())) {
            return true;
        }
        return false;
    }
    
    private boolean needEnableScroll(Object[] authenticationParameters) {
        return authenticationParameters.length > 4;
    }
    
    @Override
    public Map<String, Object> getAuthenticationParameters() {
        return parametersView.getAuthenticationParametersSelections();
    }
    
    @Override
    public void setAuthenticationParameters(Map<String, Object> objects) {
        parametersView.setAuthenticationParametersSelections(objects);
    }
 
    @Override
    public void setupWithParameters(Map<String, Object> promptParameters, MobileLoginPromptViewListener listener) {
        this.listener = listener;
        initView(promptParameters);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Acts only on a completed Back release that was not canceled. While the keyboard is
        // reported open, Back is left to close it rather than cancel. The event is always passed
        // on to super afterwards.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled() && listener != null && !isKeyboardOpen) {
                listener.loginPromptViewDidCancel(this);
        }
        return super.dispatchKeyEventPreIme(event);
    }
}

/*
 * Shows an exit prompt that can carry a native ad above a yes/no bar or, in closeOnly mode, only a
 * close icon. The host sets the ad and listener before the view is built, since onCreateView reads
 * both once. Yes calls onExitConfirmed, and back press calls onExitCancelled unless closeOnly is
 * set. Every dismissal path then ends in onDismiss, which reports dialogTag through onDismissed.
 * Window size is applied in onResume, and show adds the fragment through its own transaction,
 * swallowing any failure.
 */
package com.dalvifen.dictbox.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalvifen.dictbox.AppSettings;
import com.dalvifen.idictboxfa.R;

public class NativeAdsExitDialog extends DialogFragment {

    ViewGroup bottomLayout;
    ImageView closeButton;
    TemplateView adTemplate;
    NativeAd nativeAd;

    String dialogTag = "NativeAdsExitPopupDialog";

    boolean closeOnly = false;
    /**
     * Any exception from the normal dismissal is printed and reported to Crashlytics instead of
     * propagating to the back-press or button handlers.
     */
    @Override
    public void dismiss()
    {
        try {
            super.dismiss();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    // Use this instance of the interface to deliver action events
    NativeAdsExitListener listener;

    public interface NativeAdsExitListener {

       void onDismissed(String dialogTag);

        void onExitConfirmed();

        void onExitCancelled();
    }

    /**
     * Back press reports a cancellation unless closeOnly is set, then dismisses only if the dialog
     * is still showing; that dismissal then reaches onDismiss.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {

                if(listener!=null && !closeOnly)
                    listener.onExitCancelled();

                if (isShowing()) {
                    dismiss();
                }
            }
        };

        return dialog;
    }

    public void setListener(NativeAdsExitListener listener) {
        this.listener = listener;
    }

    /**
     * Must be called before the view is created, since onCreateView reads nativeAd only once.
     */
    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Some dialog styles have no platform title view, so padding and alignment are applied
        // only when one is found.
        getDialog().getWindow().setTitle("Dict Box");
        // Reduce Title margin
        TextView tv = (TextView) getDialog().findViewById(android.R.id.title);
        if (tv != null) {
            tv.setPadding(15, 15, 15, 15);
            tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }

        final View view = inflater.inflate(R.layout.native_ads_exit_dialog, container, false);
        AppCompatButton cancel = ((AppCompatButton) view.findViewById(R.id.exitDlg_NoBtn));
        cancel.setOnClickListener(clickListener);

        AppCompatButton ok = ((AppCompatButton) view.findViewById(R.id.exitDlg_YesBtn));
        ok.setOnClickListener(clickListener);

        ViewGroup adContainer = view.findViewById(R.id.exitDlg_AdsContainer);

        adTemplate = view.findViewById(R.id.exitDlg_templateAds);


        // With an ad, the template gets a fully transparent background (alpha byte 0) before the
        // ad is bound; without one, the whole ad container is hidden.
        if (nativeAd != null) {
            ColorDrawable colorDrawable
                    = new ColorDrawable(0x00FFFFFF);

            NativeTemplateStyle styles =
                    new NativeTemplateStyle.Builder().
                            withMainBackgroundColor(colorDrawable).
                            build();
            adTemplate.setStyles(styles);
            adTemplate.setNativeAd(nativeAd);
        } else {
            adContainer.setVisibility(View.GONE);
        }

        closeButton = view.findViewById(R.id.imgCloseAds);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        bottomLayout = view.findViewById(R.id.bottomLayout);

        // Exactly one way out is shown: the yes/no bar normally, or the close icon in closeOnly
        // mode.
        if(closeOnly) {
            bottomLayout.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);
        }
        else
        {
            bottomLayout.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.GONE);
        }
        return view;


    }

    /**
     * Both buttons share this listener and are told apart by id. Yes notifies before dismissing,
     * so onExitConfirmed always precedes onDismissed; No sends neither a confirm nor a cancel
     * callback.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            if (view.getId() == R.id.exitDlg_NoBtn)
                dismiss();

            if (view.getId() == R.id.exitDlg_YesBtn) {
                if (listener != null)
                    listener.onExitConfirmed();

                dismiss();
            }
        }
    };

    @Override
    public void onDismiss(DialogInterface dialog) {

        super.onDismiss(dialog);
        if (listener != null)
            listener.onDismissed(dialogTag);
    }

    /**
     * Applied on every resume: 400 dp wide, or full width when AppSettings.screenType is 0, with
     * the height wrapping the content.
     */
    @Override
    public void onResume() {

        Window window = getDialog().getWindow();

        float width = (float) AppSettings.dpToPx(400);

            if (AppSettings.screenType == 0) {
                width = ViewGroup.LayoutParams.MATCH_PARENT;
            }

        window.setLayout((int) width, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        super.onResume();
    }

    /**
     * Adds this fragment under the given tag in a new transaction; exceptions are only printed, so
     * a failed show yields no dialog and no callbacks.
     */
    @Override
    public void show(FragmentManager fragmentManager, String title) {

        try {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.add(this, title);
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}

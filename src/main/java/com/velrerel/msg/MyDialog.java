/*
 * Shows a one-time dialog with an embedded logo and a button that opens an external link.
 * ShowMyMsg checks a preferences flag, shows the dialog through ShowMyMsgIn and then clears the
 * flag. The positive button calls GoToTel, which starts the intent goToTelegram picks, an app link
 * or a web link, and falls back to a web address if starting fails. logo rebuilds the icon from a
 * base64 string on every call.
 */
package com.velrerel.msg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.util.Base64;
import android.view.Gravity;
import android.widget.TextView;

public class MyDialog {



    /**
     * A true flag, also the default when unset, means the dialog has not been shown yet; it is set
     * to false right after showing, so the dialog appears at most once while the preferences keep
     * the flag.
     */
    public static void ShowMyMsg(Context con) {
        SharedPreferences prefs = con.getSharedPreferences("", 0);
        boolean dontShow = prefs.getBoolean("dontshow", true);

        if (dontShow) {

            ShowMyMsgIn(con);

            // Showing does not block, so the flag is cleared even if the user never presses a
            // button; apply stores it asynchronously.
            SharedPreferences prefs1 = con.getSharedPreferences("", 0);
            prefs1.edit().putBoolean("dontshow", false).apply();
        }
    }


    /**
     * Builds a dialog that only its buttons can close: the positive one opens the link through
     * GoToTel, the negative one just dismisses.
     */
    public static void ShowMyMsgIn(
            final Context ctx) {

            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ctx);
            dlgAlert.setIcon(logo(ctx));


            //setCustomTitle
            TextView tv = new TextView(ctx);
            tv.setText("آکادمی نمونه");
            tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            // Padding and heights are raw pixel values, so the 200-pixel title bar is not scaled
            // for screen density.
            tv.setPadding(60, 20, 20, 20);
            tv.setMinHeight(200);
            tv.setMaxHeight(200);
            tv.setHeight(200);
            // The logo is built a second time here, decoding the same data again.
            tv.setCompoundDrawablesWithIntrinsicBounds(logo(ctx), null, null, null);
            tv.setCompoundDrawablePadding(20);
            tv.setTextSize(20);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setBackgroundColor(Color.parseColor("#008080"));
            tv.setTextColor(Color.WHITE);

            //setCustomTitle
            dlgAlert.setCustomTitle(tv);

            //setMessage
            dlgAlert.setMessage(Html.fromHtml("<font>"
                    + "منتشر شده توسط نمونه"
                    + " <b><font color=\"#006400\">" + "sample.example" + "</font></b>"
                    + ", برای مشاهده وب سایت نمونه وارد سایت شوید"
                    + "</font>"));


            // Back presses and outside touches do not dismiss the dialog.
            dlgAlert.setCancelable(false);

            // Html.fromHtml lets the button labels carry bold and colour markup.
            dlgAlert.setPositiveButton(Html.fromHtml("<b><font color=#0088cc>"
                    + "مشاهده سایت"
                    + "</font><b>"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    GoToTel(ctx);
                }
            });



            // A null listener still dismisses the dialog when tapped.
            dlgAlert.setNegativeButton(Html.fromHtml("<b><font color=#cc0f39>"
                    + "بستن"
                    + "</font><b>"), null);


            final AlertDialog btnClick = dlgAlert.create();
            btnClick.show();

    }


    /**
     * If starting the chosen intent throws, for example when no app handles it, a browser intent
     * for the website is started instead.
     */
    private static void GoToTel(Context con) {
        try {
                con.startActivity(goToTelegram(con));
            } catch (Exception ex) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                myIntent.setData(Uri.parse("https://sample.example"));
                con.startActivity(myIntent);
            }
    }
    /**
     * getPackageInfo throws when a package is not installed: the first package is checked, then
     * the second; if either is present the app link is returned, and if both are missing the outer
     * catch returns a web link.
     */
    private static Intent goToTelegram(Context con) {
        try {
            try {
                con.getPackageManager().getPackageInfo("org.telegram.messenger", 0);
            } catch (Exception ex) {
                con.getPackageManager().getPackageInfo("org.thunderdog.challegram", 0);
            }
            return new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=SamplePublisher"));
        } catch (Exception ex) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sample.example"));
        }

    }

    private static Drawable logo(Context con) {
        String inputString = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAFAAAABQCAMAAAC5zwKfAAACiFBMVEUAAAAAbvgAefkAh/8Ah/8AZ+wAhv8AX9UAh/8AZt4Ah/8Ahf8AcPkAiP8Ah/8Aiv8BX9QAX9UAh/8Ah/8AYNUAh/8AX9QAh/8Ah/8AY9wAiP8AXtQAiP8Ah/8AYtkAh/8AZNwAhv8AiP8Ai/8AiP8AdOwAh/8AYdYAYNYAYtkAZNoAh/8Ahv8AYtkAhf8Ah/8AYtoAY90Ah/8AiP8Aif8AY9oAY9cAf/8Ap1MAw3nh4eMAiP////8AXtP9/v4AwngAh//f4OMAdewAXdMDw3r0/PknzI36/P7g4eMDp1Ty+/je4OG879uFyqgiy4oHif4NjP3c3+IuzZAbyYcKxX0GqFb2+f31/Prl+PLY9erS2eMJqlp9v/wilfzq+fSsw+K92c262Muv1cX0+f7p8/3Z3eMMZNTF2tK52MmX0LaKzKwYrmMRrV/5/fwpmfxKp/vg9+7T9OfK8+PX391jmdxclNrQ3dkyfNkUadUPZtW318ik0r5/4LuDyqczz5MfyogYyYZFuoLs9v/w9/7u9P3Q5/1PrP0akv3b7Pyy2Pug0PuYzPuVx/hbqvPj4eTI0+LA8N6MsN5AhNk5f9iq1MJs3LKRz7KGzK1ow5dQvYgTx4IdsGbx9/xks/tcsPtRq/s0nPjw+/dQqPZssvKEu++qyu7Q8+be3+TU3OS5yuGjvd+RtN50ot0jc9cpdta21smF4r9437hi2ayHy6pb2alYv44+uH3d6fkumfnW5fe40vMii/Euj++hxO6dwe0SgO0Ofu2iyOudxeuNtuq0zumDsenE1efN8+RcmOK0x+FVk+Cgu9+Krt2x69Wg0bt03rVh2ayLzaxvxZtlwpVjwpJBuX4AwncxtXQy8E2PAAAAOHRSTlMAAgjv4w5f7sZMRDcG7OoU/Pbs2tmU+PGYIfn1zcC7joQxLRGe7eXgvLOyqIl6a2RiXFlLPXR0Fj/Jhu4AAAZcSURBVFjDnZj1X1NRGMavGwwUZoJgd3c7t3uJISpOFBQbFBTsLuzu7u7u7u+nfcznPOuXd7ubvI89O2D/fL857nPXUVC8XGOOKjq0XYa9a0R1SLTnTE2JSyq1zD1lXdRM56DcuVidagsd1tInvjBv/N7Fgx2R1GyRUd/4OMdVR0W8rZLra0vM4R7lIpokKpcJF1gmrrn7tm07oVK8ecLTw3/PSJY/2DRiK6kTWvgt1Amzpy9WAPk9YD6v3m1DFjPFYmy9XTHfQfOVYDTQLBPHdqgP5X8WHDsUVLc2s3MhoBQi9yJbJ2mFZvVE2629ALIAqEUp4PkNlUMo1DNsu0MbBnAgRyszDpBJH6E7wB64NxU/KGzfTt+bJg3Kxg5CsxlFVLJNpEvbljjc6G7c4clOZyJXX3K2fy/oK+BmLhPVG1rYR8o3ka03rptBk3/Cy/AISW60y97No063pu6IjkaduWAAagroMTUiTxpBtKJP2cDH9HNIEbmp7kokBo8jhp8iR/sFNIwHx+yHq1RSiWAqHbfWXVeDKhWxCwDs9D8HqiWgrU654riI/wbJ2g9YX3i8h36DJXGCA0YjQnZj1F1YZpHcvXq/WcN2OQiwKJcnZx4vtU9nRTvXccfAA17m9QkgUQ6iM8zkllHttKYEUUPIaPH+qlQFr1XD6M85lHp2jGjgh+AwxqyMMKiGR6gzjKy4gOPkdgcG0v3i8ua2Cf8ft496TA4mU1UHUCLDZASBv5AKZZA3Pye/TmRD6MH71qwGMMAyZiBeQFp7vCAuGvt9/UT8wZvooXqQGPrVjFmCQjYXBbkiUwZzwY8DgBxO1eP9GdEOichohkLEmEAPVmgX4Evk7qi+5W/UplNbdmwKkaWtplBeyzQN+tfgV+WIjPOxkx3g+saqz4hgUQ9Ur99f/yG0F/UgNq4p92qHg1KpYRpxEg/OUbd5V+7DfUvFVlsikxyBj7+TDx/MCh2SUBczB+XDfxTwpQ83wGLM/ncS4q3u2CDuR5eqYTIMZPaqLYE/B1BwN2VeIZcA2AmdxfT//nISAKIOH1kzN6C1YIBqyrYG/ahP0Sy9ayPPZtSLYRGFrvYr0xZ2E+M2Ccgs1zHUPksSgGZXigIQODgPm0XggbzHAGjFKwtq7QMxkIf/CoA3PySR5CBQZgFQUTbyUDzAz0y3SPLj2ZtPEm9crZV8iAlZWaDIi11Rd4NP04YPCYyXk+koeuvehKlYkCXZk9jR6zwdPI+JkAQ0pG12SEevR5NOLPpGQSCqsaHkUyaT4PgJRHQyFtA49BVc/wcCDNg7YNbWx4RNW6NDJ+Zo2dSKaeTIYCab106jmwvorFQWppBgFSHl0c2pSwfNFkAES9VLsAFMuXjS6wJBkAkQdVlnGBjVQUp3ELuAUWTUbj9VLdScG2x3i1cBbWN6kzQNFx1Ex4wZuU2pJso9kmRO27CU9uoxhCstH7sNGTZBZRFLQHkVz0BnjVIxW/GiNnDzmKIBnwkkx4k1MALGIGm1selrCaaddcZsB88C54UTGOc86g49x1gIxz5prLDLifH+euYKmJlSdiHDhJLkjmur7R00Qwj2GwvriVVcWRmF/eMw6EEJPCHImhYixd8n7Wzs101ANNx6JjfWi/ynmzVRg0vVa8tbpWgLeQ886DFxVpuOkBOGCV8HjAGjhC+MsqBrCDYlA0cpFXs4xsK+AkeTWbh0Tigm/zCXwYBVH7Gv7yuF9eHmeDV70GSCFFJx/WBHF65h/z622+vDFfAk9tr4Qo3g0d1i/gvnQCRLV79Av4JRVqQV8R1OYeTzAikDNvpRHgnYWoVtTL1KycQmSL4MSHhzw6Uhv2bZne2COW78qCO+SLPNAxVJXE68xnD0Jesww9s+3z3gkF42ZhfxM6X8x5tRCIKTE59cNgj9WLIMwPcx6I4sVhatFpq1dVo4oFL0ryqGy1hUfv5cdaGOCFK17BaxYZ9nVfYjL3qHorv15V8uu+rItFDId+sXoX28kuiKrqnffy/uAQ4NbtO1UdV530M1WlOrxqPFI0792Tu6sODT5bOHz4qDk75qtGxWH4rFShqfAIwRFVVAellLK1dcJjOFWpT9IIF44jAR7NVL0+CcMKGdPKzomU1rx8rFIG2WLim1BarZblRa1lgpbvUjcuqkpl/6ZbJSqubhtL2D/m3uO4MQX1ZAAAAABJRU5ErkJggg==";
        byte[] decodedStringByte;
        try {
            // Only the part after the comma of the data URI is base64-decoded, with default flags;
            // a decode error yields a white 80-by-80 pixel square instead.
            decodedStringByte = Base64.decode(inputString.split(",")[1], 0);
        } catch (IllegalArgumentException e) {
            // The embedded logo's data is damaged; a plain solid shape stands in for it.
            android.graphics.drawable.GradientDrawable placeholder = new android.graphics.drawable.GradientDrawable();
            placeholder.setColor(Color.WHITE);
            placeholder.setSize(80, 80);
            return placeholder;
        }
        // BitmapFactory returns null for bytes it cannot read as an image, and the drawable then
        // wraps that null bitmap.
        Bitmap img = BitmapFactory.decodeByteArray(decodedStringByte, 0, decodedStringByte.length);
        Drawable d = new BitmapDrawable(con.getResources(), img);
        return d;
    }



}

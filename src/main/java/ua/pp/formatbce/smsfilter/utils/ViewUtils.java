/*
 * Static UI helpers for the SMS filter screens: dialogs that let the user pick a template, words,
 * a rule or a SIM and then hand the choice to an Rx callback, plus contact avatars, dp-to-pixel
 * conversion, icon-font labels and themed snackbars. Contact avatars go through Picasso: loadImage
 * requests the default drawable and attaches a transformation that replaces it with
 * getContactIcon's result. getContactIcon uses the contact photo or a lettered badge and crops it
 * to a circle. Typefaces are created from assets once and cached in static or enum fields shared
 * by all callers.
 */
package ua.pp.formatbce.smsfilter.utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import rx.functions.Action0;
import rx.functions.Action1;

import ua.pp.formatbce.smsfilter.R;
import ua.pp.formatbce.smsfilter.core.eventbus.EventMessageListUpdated;
import ua.pp.formatbce.smsfilter.core.filters.Rule;
import ua.pp.formatbce.smsfilter.model.Contact;
import ua.pp.formatbce.smsfilter.model.db.TemplateItem;
import ua.pp.formatbce.smsfilter.ui.misc.RuleAdapter;
import ua.pp.formatbce.smsfilter.ui.misc.SimAdapter;

public class ViewUtils {
    /**
     * Computed once when the class loads, from the system display density; at 480 dpi, 36 dp
     * becomes 108 px and the badge letter size is 54 px.
     */
    private static final int ROW_ICON_SIZE_PX = toPx(36);
    private static final int ROW_ICON_TEXT_SIZE_PX = ROW_ICON_SIZE_PX / 2;

    private ViewUtils() {
    }

    /**
     * The view type is inferred from the assignment target, so callers need no cast; a mismatched
     * type fails with ClassCastException where the result is used.
     */
    @NonNull
    public static <T extends View> T findById(@NonNull View view, @IdRes int id) {
        return view.findViewById(id);
    }

    /**
     * Rows show each template's toString text, and tapping one dismisses the dialog and passes
     * that template to action. With showNew, an extra button calls action with null, so callers
     * must read null as a request for a new template. The shown dialog is returned so the caller
     * can dismiss it.
     */
    public static AlertDialog showTemplates(Context context, List<TemplateItem> templates, Action1<TemplateItem> action, boolean showNew) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, templates), (dialog, item) -> {
                    dialog.dismiss();
                    action.call(templates.get(item));
                })
                .setTitle(R.string.templates)
                .setNegativeButton(R.string.close, null);
        if (showNew) {
            builder.setPositiveButton(R.string.add_template, (dialog, which) -> action.call(null));
        }
        return builder.show();
    }

    /**
     * With two or more words a multi-choice dialog appears, and action runs only on OK, receiving
     * the words in the order they were ticked (possibly none). With exactly one word the dialog is
     * skipped, so the list must not be empty.
     */
    public static void pickWordsAndExecute(Context context, List<String> data, Action1<List<String>> action) {
        CharSequence[] words = new CharSequence[data.size()];
        for (int i = 0; i < data.size(); i++) {
            words[i] = data.get(i);
        }
        if (data.size() > 1) {
            List<String> result = new ArrayList<>();
            new AlertDialog.Builder(context)
                    .setTitle(R.string.choose_words)
                    .setMultiChoiceItems(words, null, (dialog, which, isChecked) -> {
                        String item = data.get(which);
                        if (isChecked) {
                            result.add(item);
                        } else {
                            result.remove(item);
                        }
                    })
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        dialog.dismiss();
                        action.call(result);
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } else {
            action.call(Collections.singletonList(data.get(0)));
        }
    }

    /**
     * The dialog is skipped only when allowClose is false and the list has at most one rule; that
     * rule then goes straight to action, so at least one rule is required. allowClose forces the
     * dialog even for a single rule, which gives the user a cancel choice.
     */
    public static void pickRuleAndExecute(Context context, List<Rule> rules, boolean allowClose, @StringRes int title, Action1<Rule> action) {
        if (rules.size() > 1 || allowClose) {
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setAdapter(new RuleAdapter(context, rules), (dialog, which) -> {
                        dialog.dismiss();
                        action.call(rules.get(which));
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } else {
            action.call(rules.get(0));
        }
    }

    /**
     * The chooser is shown even for a single SIM, and action runs only when a row is tapped, never
     * on cancel.
     */
    public static void pickSimAndExecute(Context context, List<SubscriptionInfoWrapper> sims, Action1<SubscriptionInfoWrapper> action) {
        new AlertDialog.Builder(context)
                .setAdapter(new SimAdapter(context, sims), (dialog, which) -> {
                    dialog.dismiss();
                    action.call(sims.get(which));
                })
                .setTitle(R.string.choose_sim)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * With an action, the dialog offers "not now" and "do it", and only "do it" runs the action.
     * With null it shows a plain OK button.
     */
    public static void showWhatsNewDialog(Context context, Action0 action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.whats_new_header, "0.7.4"))
                .setMessage(R.string.whats_new_text);
        if (action != null) {
            builder.setNegativeButton(R.string.not_now, null);
            builder.setPositiveButton(R.string.do_it, (dialog, which) -> {
                action.call();
                dialog.dismiss();
            });
        } else {
            builder.setPositiveButton(R.string.ok, null);
        }

        builder.show();
    }

    public static void loadImage(Context context, Contact contact, ImageView imageView, @DrawableRes int defaultImage) {
        // Cancelling any earlier request on this view first stops a late result from an older load
        // from replacing this contact's image.
        Picasso.get().cancelRequest(imageView);
        if (contact == null || contact.getId() == null) {
            imageView.setImageResource(defaultImage);
            return;
        }
        // Picasso folds the transformation key into its cache key, so keying on the contact id
        // keeps one transformed bitmap per contact.
        Picasso.get()
                .load(defaultImage)
                .transform(new Transformation() {
                    @Override
                    public Bitmap transform(Bitmap source) {
                        return getContactIcon(source, context, contact);
                    }

                    @Override
                    public String key() {
                        return contact.getId();
                    }
                })
                .resize(ROW_ICON_SIZE_PX, ROW_ICON_SIZE_PX)
                .error(defaultImage)
                .placeholder(defaultImage)
                .into(imageView);
    }

    /**
     * Returns source unchanged when there is no contact id. Otherwise it swaps source for the
     * contact photo or a letter badge, crops the centred square and draws it as a circle into a
     * new bitmap, recycling the intermediate bitmaps. For example, a 120×80 photo gives size 80
     * and a crop starting at x 20, y 0.
     */
    @NonNull
    public static Bitmap getContactIcon(@NonNull Bitmap source, @NonNull Context context, @Nullable Contact contact) {
        if (contact != null && contact.getId() != null) {
            // The contact id is a string parsed as a long, so a non-numeric id throws
            // NumberFormatException.
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contact.getId()));
            Bitmap icon = null;
            try {
                InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                        uri);

                // A null stream means the contact has no photo, which leaves icon null for the
                // badge step.
                if (input != null) {
                    icon = BitmapFactory.decodeStream(input);
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // No contact photo: draw a round badge with the first letter of the name
            if (icon == null) {
                // The badge colour is picked at random on each call, and the name must have at
                // least one character for charAt(0).
                icon = drawableToBitmap(TextDrawable.builder().beginConfig().useFont(Typeface.DEFAULT)
                        .width(ROW_ICON_SIZE_PX)
                        .height(ROW_ICON_SIZE_PX)
                        .fontSize(ROW_ICON_TEXT_SIZE_PX).bold().toUpperCase().endConfig()
                        .buildRound(String.valueOf(contact.getName().charAt(0)).toUpperCase(),
                                ColorGenerator.MATERIAL.getRandomColor()));
            }

            // By here one of the two branches has set icon, so Picasso's source bitmap is recycled
            // and replaced by it.
            if (icon != null) {
                source.recycle();
                source = icon;
            }

            int size = Math.min(source.getWidth(), source.getHeight());

            // createBitmap can return source itself when the crop is the whole bitmap, hence the
            // identity check before recycling.
            Bitmap squaredBitmap = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
            if (squaredBitmap != source) {
                source.recycle();
            }

            Bitmap roundedBitmap = Bitmap.createBitmap(size, size, source.getConfig());

            Canvas canvas = new Canvas(roundedBitmap);
            Paint paint = new Paint();
            // The shader samples the square one-to-one, and the circle of radius size/2 centred at
            // (r, r) limits painting to a disc, leaving the corners untouched.
            BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);
            float r = size / 2f;
            canvas.drawCircle(r, r, r, paint);
            // Only roundedBitmap survives; the cropped copy is no longer needed once it has been
            // drawn.
            squaredBitmap.recycle();
            return roundedBitmap;
        }
        return source;
    }

    /**
     * Converts dp to px with 160 dpi as the 1× baseline, rounding to the nearest pixel: 36 at 420
     * dpi gives 94.5, which rounds to 95.
     */
    public static int toPx(int value) {
        return Math.round(value * Resources.getSystem().getDisplayMetrics().densityDpi / 160F);
    }

    /**
     * A sticky post keeps the latest event of this type, so subscribers that register afterwards
     * still receive it on registration.
     */
    public static void refreshThreadsList() {
        EventBus.getDefault().postSticky(new EventMessageListUpdated());
    }

    /**
     * size is in sp and colorRes is a colour resource id; the text is the icon's glyph, rendered
     * with the icon font.
     */
    public static void setLabel(Context context, TextView textView, Icon icon, int size, int colorRes) {
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(getFATypeface(context));
        textView.setText(icon.getSymbol());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        textView.setTextColor(ContextCompat.getColor(context, colorRes));
    }

    /**
     * Created on first use and reused by every later label.
     */
    private static Typeface iconTTF;

    private static Typeface getFATypeface(Context context) {
        if (iconTTF == null) {
            iconTTF = Typeface.createFromAsset(context.getAssets(), "flaticon.ttf");
        }
        return iconTTF;
    }

    /**
     * Returns the drawable's own bitmap when it has one. Otherwise the drawable is drawn into a
     * new ARGB bitmap of its intrinsic size, or into a 1×1 bitmap when it reports no positive
     * size.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bmp = (BitmapDrawable) drawable;
            if (bmp.getBitmap() != null) {
                return bmp.getBitmap();
            }
        }

        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The background colour is a resource id taken from the current ThemeManager theme, then
     * resolved against the view's context.
     */
    public static void snackBar(View view, String message) {
        Snackbar snackbar = Snackbar.make(view,
                message, Snackbar.LENGTH_SHORT);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(view.getContext(), ThemeManager.get().getColor(ThemeManager.COLOR_SNACKBAR_BACKGROUND)));
        snackbar.show();
    }

    /**
     * Each constant caches its typeface on the first getTypeface call, so the asset is read once
     * per constant for the life of the process, and only that first call's context is used.
     */
    public enum Font {
        REGULAR("source_sans_pro.ttf"),
        BOLD("source_sans_pro_bold.ttf");
        private final String font;
        private Typeface typeface;

        Font(String font) {
            this.font = font;
        }

        public Typeface getTypeface(Context context) {
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), font);
            }
            return typeface;
        }
    }
}

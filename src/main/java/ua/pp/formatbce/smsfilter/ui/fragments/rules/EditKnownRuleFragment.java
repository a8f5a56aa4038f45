/*
 * Edits the rule that covers the user's own contacts. The rule has no parameters: its name field
 * is hidden, the name is built from the allow or deny mode, and the validator is read from the
 * context.
 */
package ua.pp.formatbce.smsfilter.ui.fragments.rules;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import ua.pp.formatbce.smsfilter.R;
import ua.pp.formatbce.smsfilter.core.filters.IValidator;
import ua.pp.formatbce.smsfilter.core.filters.KnownValidator;
import ua.pp.formatbce.smsfilter.utils.ViewUtils;

public class EditKnownRuleFragment extends EditRuleFragment {
    @Override
    protected void readViews(@NonNull View v) {
        // The name field is hidden because getName below ignores it.
        ViewUtils.findById(v, R.id.til_rule_name).setVisibility(View.GONE);
        // A new rule is marked as updated at once, so Save shows even though there is nothing to
        // edit.
        if (mRule == null) setUpdated();
    }

    @NonNull
    @Override
    protected String getName() {
        // getString throws while the fragment is detached. The empty name returned then makes
        // tryToSaveRule show the empty-name dialog.
        try {
            return getString(R.string.my_contacts) + " - " + getString(isAllow ? R.string.allow : R.string.deny);
        } catch (Exception ignore) {
            return "";
        }
    }

    @Nullable
    @Override
    protected IValidator getValidator() {
        final Context context = getContext();
        // With no context there is no validator, which tryToSaveRule reports as missing
        // parameters.
        return context == null ? null : KnownValidator.readFrom(context);
    }

    @Override
    protected int getSpecificLayout() {
        return R.layout.no_params_view;
    }
}

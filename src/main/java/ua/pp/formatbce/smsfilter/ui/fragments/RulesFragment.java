/*
 * Lists the filtering rules in priority order and lets the user reorder, delete, add and merge
 * them. RulesAdapter holds the list returned by RulesManager.getRules() and shows one placeholder
 * row when it is empty. Reordering by drag or by the up/down arrows calls changePriority with the
 * two positions, and deleting asks for confirmation first. Each manager call takes a callback that
 * posts a full adapter refresh onto the main thread. New rules start from a dialog of filter types
 * that leaves out default types already in use. Opening the editor goes through EventBus as an
 * EventNavigateTo, and the merge menu item is shown only when the manager reports similar rules.
 */
package ua.pp.formatbce.smsfilter.ui.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import ua.pp.formatbce.smsfilter.R;
import ua.pp.formatbce.smsfilter.core.eventbus.EventNavigateTo;
import ua.pp.formatbce.smsfilter.core.filters.Rule;
import ua.pp.formatbce.smsfilter.core.filters.RulesManager;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.IDrawerIdProvider;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.IFabHolder;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.IMenuProvider;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.IRoot;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.ISubtitleProvider;
import ua.pp.formatbce.smsfilter.ui.fragments.rules.EditRuleFragment;
import ua.pp.formatbce.smsfilter.utils.ThemeManager;
import ua.pp.formatbce.smsfilter.utils.ViewUtils;

public class RulesFragment extends TitleFragment implements IFabHolder, ISubtitleProvider, IDrawerIdProvider, IRoot, IMenuProvider {

    RecyclerView mRecyclerView;
    RulesManager mRulesManager;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The manager must be set before the adapter is built, because the RulesAdapter
        // constructor reads its rules.
        mRulesManager = RulesManager.getInstance(getContext());

        final View view = inflater.inflate(R.layout.fragment_recycler, container, false);
        mRecyclerView = ViewUtils.findById(view, R.id.recycler_view);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        final RulesAdapter rulesAdapter = new RulesAdapter();
        mRecyclerView.setAdapter(rulesAdapter);
        mRecyclerView.setBackgroundColor(ContextCompat.getColor(getContext(), ThemeManager.get().getColor(ThemeManager.COLOR_BACKGROUND)));

        final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Adapter positions are read at the time of the move; dragging the third row over
                // the second gives from 2 and to 1.
                final int from = viewHolder.getAdapterPosition();
                final int to = target.getAdapterPosition();

                // The row moves on screen immediately, and the manager then applies the priority
                // change. Its callback posts a full refresh so the bound positions and arrow
                // states match the new order.
                rulesAdapter.notifyItemMoved(from, to);

                mRulesManager.changePriority(getContext(), from, to, () -> mRecyclerView
                        .post(rulesAdapter::notifyDataSetChanged));

                return true;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Only vertical dragging is allowed and no swipe flags are set, so rows are never
                // swiped away.
                return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.DOWN | ItemTouchHelper.UP);

            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                //Nothing
            }
        });
        itemTouchHelper.attachToRecyclerView(mRecyclerView);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onFabClick() {
        // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList so that remove
        // works. Each default filter type already used by a rule is dropped, leaving at most one
        // rule per default type. Non-default types stay available however many rules use them.
        final List<Rule.Filter> filters = new ArrayList<>(Arrays.asList(Rule.Filter.values()));
        final List<Rule> rules = mRulesManager.getRules();
        for (Rule rule : rules) {
            Rule.Filter filter = rule.getFilter();
            if (filter.isDefault()) {
                filters.remove(filter);
            }
        }

        final FragmentActivity activity = getActivity();
        // Without an attached activity there is nothing to show the dialog on, so the tap is
        // ignored.
        if (activity == null)
            return;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rule_type)
                .setAdapter(new FilterAdapter(getContext(), filters), (dialog, which) -> {
                    dialog.dismiss();

                    // The dialog's adapter is built from the same filters list, so the clicked
                    // index picks the matching filter for the new rule's editor.
                    EventBus.getDefault().post(
                            new EventNavigateTo(EditRuleFragment.create(filters.get(which)), true));
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on resume redraws the rows from the adapter's list after another screen, such
        // as the rule editor, has been on top.
        final RulesAdapter adapter = (RulesAdapter) mRecyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public boolean isFabShown() {
        return true;
    }

    /**
     * Lists filter types in the new-rule dialog, showing each one's name from its string resource
     * in a stock one-line item.
     */
    private class FilterAdapter extends ArrayAdapter<Rule.Filter> {

        FilterAdapter(Context context, List<Rule.Filter> objects) {
            super(context, android.R.layout.simple_list_item_1, objects);
        }

        @Override
        @NonNull
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            }

            TextView text = ViewUtils.findById(convertView, android.R.id.text1);
            Rule.Filter filter = getItem(position);
            // getItem can return null, in which case the row is left with whatever text it had.
            if(filter!=null) text.setText(filter.getNameRes());

            return convertView;
        }
    }

    /**
     * mList is fetched once in the constructor and never replaced, so each notifyDataSetChanged
     * redraws from that same list object.
     */
    final class RulesAdapter extends RecyclerView.Adapter<RuleHolder> {

        private static final int VIEW_TYPE_OK = 1;
        private static final int VIEW_TYPE_EMPTY = 0;

        private final Handler mHandler = new Handler();
        private final List<Rule> mList;

        RulesAdapter() {
            mList = mRulesManager.getRules();
        }


        @Override
        public int getItemViewType(int position) {
            // An empty list makes every position the placeholder type; together with getItemCount
            // this produces exactly one "no rules" row.
            if (mList.isEmpty()) {
                return VIEW_TYPE_EMPTY;
            }
            return VIEW_TYPE_OK;
        }

        @Override
        public RuleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_EMPTY) {
                return new EmptyHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_row, parent, false));
            }
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.rule_row, parent, false);
            return new RuleHolder(view);
        }

        @Override
        public void onBindViewHolder(RuleHolder holder, final int position) {
            // The placeholder row has no rule widgets to fill, so binding stops here.
            if (holder instanceof EmptyHolder) {
                return;
            }

            // A position past the end of the list yields no rule, and the row is blanked instead
            // of read out of range.
            final Rule rule = position >= mList.size() ? null :
                    mList.get(position);

            if (rule == null) {
                holder.header.setText("");
                holder.subtitle.setText("");

                return;
            }

            // Deletion is confirmed first. The manager's callback posts a refresh and rebuilds the
            // options menu, so the merge item's visibility is worked out again.
            holder.delete.setOnClickListener(v -> {
                final FragmentActivity activity = RulesFragment.this.getActivity();
                if (activity == null) {
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.delete_rule_question)
                        .setPositiveButton(R.string.ok, (dialog, which) -> mRulesManager.deleteRule(activity, rule, () -> {
                            mHandler.post(() -> notifyDataSetChanged());
                            activity.invalidateOptionsMenu();
                        }))
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            });


            final boolean enabled = rule.isEnabled();

            // Up is allowed only for an enabled rule that is not first: position 0 is always
            // disabled, shown at 30% opacity with no click listener.
            final boolean upEnabled = enabled && position > 0;

            holder.up.setEnabled(upEnabled);
            holder.up.setAlpha(upEnabled ? 1f : 0.3f);
            // The listener keeps the position from bind time; the refresh posted after each change
            // re-binds the rows so these values stay current.
            holder.up.setOnClickListener(upEnabled ? v -> mRulesManager.changePriority(
                    holder.up.getContext(), position, position-1, () -> mHandler.post(this::notifyDataSetChanged)
            ) : null);

            // For a non-empty list getItemCount equals its size, so this check keeps position + 1
            // in range for the lookup below.
            boolean downEnabled = enabled && position < getItemCount() - 1;

            // Searching next enabled element
            // Cannot pull down disabled rule
            if (downEnabled) {
                Rule nextRule = mList.get(position + 1);
                // Example with rules A on, B on and C off: A can move down, B cannot because C is
                // disabled, and C gets neither arrow.
                downEnabled = nextRule != null && nextRule.isEnabled();
            }

            holder.down.setEnabled(downEnabled);
            holder.down.setAlpha(downEnabled ? 1f : 0.3f);
            holder.down.setOnClickListener(downEnabled ? v -> mRulesManager.changePriority(
                    holder.down.getContext(), position, position+1, () -> mHandler.post(this::notifyDataSetChanged)
            ) : null);

            final String nameText = rule.getName();
            // A null or empty name shows the no-name text, and a disabled rule gets the disabled
            // label appended after a space.
            String str = TextUtils.isEmpty(nameText) ? getString(R.string.no_name) : nameText;

            if (!enabled) str+= " " + getString(R.string.disabled);

            holder.header.setText(str);
            // rule.getTextColor() gives a color resource id, which is resolved against the row's
            // context.
            holder.header.setTextColor(ContextCompat.getColor(holder.header.getContext(), rule.getTextColor()));


            holder.subtitle.setText(rule.getFilter().getNameRes());
            holder.subtitle.setTextColor(ContextCompat
                    .getColor(holder.subtitle.getContext(), ThemeManager.get().getColor(ThemeManager.COLOR_TEXT_SECONDARY)));


            // Tapping a row opens the editor for that rule through the event bus, with the same
            // flag used when adding a rule.
            holder.itemView.setOnClickListener(v -> EventBus.getDefault().post(
                    new EventNavigateTo(EditRuleFragment.create(rule), true)
            ));
        }



        @Override
        public int getItemCount() {
            // Returning 1 for an empty list is what makes room for the placeholder row.
            return mList.isEmpty() ? 1 : mList.size();
        }
    }

    @Override
    @NonNull
    public String getTitle(@NonNull Context context) {
        return context.getString(R.string.rules);
    }

    @Nullable
    @Override
    public String getSubtitle(@NonNull Context context) {
        // The subtitle states that rules are listed by priority.
        return context.getString(R.string.by_priority);
    }

    @IdRes
    @Override
    public int getDrawerMenuId() {
        return R.id.menu_rules;
    }

    /**
     * initViews is called from the constructor and can be overridden, so a subclass can bind a
     * different layout without these widgets.
     */
    private class RuleHolder extends RecyclerView.ViewHolder {

        private TextView header;
        private TextView subtitle;
        private ImageView delete;
        private ImageView up;
        private ImageView down;

        private RuleHolder(View itemView) {
            super(itemView);

            initViews(itemView);
        }

        void initViews(View view){
            header = ViewUtils.findById(view, R.id.name);
            subtitle = ViewUtils.findById(view, R.id.type);
            up = ViewUtils.findById(view, R.id.up);
            down = ViewUtils.findById(view, R.id.down);
            delete = ViewUtils.findById(view, R.id.del);

            down.setImageResource(ThemeManager.get().getDrawable(ThemeManager.DRAWABLE_RULE_DOWN));
            up.setImageResource(ThemeManager.get().getDrawable(ThemeManager.DRAWABLE_RULE_UP));
            delete.setImageResource(ThemeManager.get().getDrawable(ThemeManager.DRAWABLE_RULE_DEL));
        }
    }

    /**
     * Binds the empty_row layout, whose root must be a TextView because of the cast below. The
     * rule widgets are never looked up and stay null, which is why onBindViewHolder returns before
     * touching them.
     */
    private final class EmptyHolder extends RuleHolder {
        private EmptyHolder(View itemView) {
            super(itemView);
        }
        @Override
        void initViews(View view){
            TextView textView = (TextView) view;
            textView.setText(R.string.no_rules);
        }
    }

    @Override
    public boolean isRootSMSFragment() {
        return false;
    }

    @Override
    public @NonNull MenuHolder getMenuHolder() {
        // Inflates the merge menu and makes its item visible only while the manager reports
        // similar rules. A click on it asks for confirmation and then merges.
        return new MenuHolder(
                R.menu.merge,
                menu -> menu.findItem(R.id.menu_merge).setVisible(mRulesManager.hasSimilarRules()),
                menuId -> {
                    switch (menuId) {
                        case R.id.menu_merge: {
                            new AlertDialog.Builder(getContext())
                                .setTitle(R.string.merge)
                                .setMessage(R.string.similar_rules_will_be_merged)
                                .setNegativeButton(R.string.cancel, null)
                                .setPositiveButton(R.string.ok, (dialog, which) ->
                                    mRulesManager.mergeSimilarRules(getContext(), () -> {
                                        // After merging, the adapter, if still attached, is
                                        // refreshed through a post so the redraw runs on the main
                                        // thread.
                                        final RulesAdapter rulesAdapter = (RulesAdapter) mRecyclerView.getAdapter();
                                        if (rulesAdapter != null) mRecyclerView.post(rulesAdapter::notifyDataSetChanged);
                                    })
                                ).show();
                        }
                    }
                }
            );
    }
}

/*
 * Hosts a stack of child screens inside its own container and toolbar. onViewCreated adds a root
 * child chosen by the "fragment_index" argument, and the listeners built in the constructor push
 * compose or edit children on top of it, each on the back stack. Every child reports back through
 * goBack, which pops one entry or, when only the root entry is left, ends the flow through
 * finishCallback or by finishing the activity. A back-stack listener, popChildFragment, shows the
 * top known child, hides the one beneath it and refreshes the toolbar after every change. The
 * "embeddable_fragment" argument switches inflation to the branding theme and is passed on to each
 * pushed child.
 */
package app.presence;

import app.page.BaseFragment;
import app.res.R;
import branding.OrgBranding;
import app.workflow.Callback;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EditPresenceFragment extends BaseFragment {
    /**
     * The four tags come from class simple names. Each child is added under one of them, and
     * popChildFragment keeps only children that carry one of these tags.
     */
    private static final String mainTag = OooHomeFragment.class.getSimpleName();
    private static final String listTag = OooListFragment.class.getSimpleName();
    private static final String oooTag = OooComposeFragment.class.getSimpleName();
    private static final String editTag = OooEditFragment.class.getSimpleName();
    /**
     * The listeners are built once in the constructor, so onViewCreated can hand the same
     * instances to children that the child FragmentManager restores.
     */
    private final OooListFragment.Listener memberListener;
    private final OooHomeFragment.Listener actionListener;
    private final OooEditFragment.Listener presenceListener;
    private final OooComposeFragment.Listener oooListener;
    private MaterialToolbar toolbar;
    /**
     * When non-null, goBack invokes this instead of finishing the activity once only the root
     * entry is left.
     */
    private Callback<Void> finishCallback;
    /**
     * Added in onViewCreated and removed in onDestroyView, so each view lifetime registers it
     * once.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener;

    public EditPresenceFragment() {
        oooListener = this::onBackFromOoo;
        presenceListener = this::onBackFromPresence;

        // Listener for the list root. Its edits open a compose child on top of the list.
        memberListener = new OooListFragment.Listener() {
            @Override
            public void onBack() {
                goBack();
            }

            @Override
            public void onEdit(final OooMessage message) {
                final OooComposeFragment fragment = OooComposeFragment.newInstance();
                // A null message gives empty arguments, which is how onAdd opens a blank compose
                // screen. A non-null message is carried over through its own bundle.
                Bundle newArgs = message != null ? message.toBundle() : new Bundle();

                // Passes embeddable mode on to the pushed child through its arguments.
                if (isEmbeddable()) {
                    newArgs.putBoolean("embeddable_fragment", true);
                }

                fragment.setArguments(newArgs);
                fragment.setListener(oooListener);

                // Using add rather than replace keeps the list child in the container beneath,
                // where popChildFragment hides it. The back-stack entry lets goBack pop this child
                // and return to the list.
                getChildFragmentManager().beginTransaction()
                                         .setCustomAnimations(R.anim.enter,
                                                 R.anim.exit,
                                                 R.anim.enter,
                                                 R.anim.exit)
                                         .add(R.id.fragment_container, fragment, oooTag)
                                         .addToBackStack(null)
                                         .commit();
            }

            @Override
            public void onAdd() {
                onEdit(null);
            }
        };

        // Listener for the home root. It follows the same pattern as memberListener, but opens an
        // edit child under editTag that is wired to presenceListener.
        actionListener = new OooHomeFragment.Listener() {

            @Override
            public void onBack() {
                goBack();
            }

            @Override
            public void onAdd() {
                onEdit(null);
            }

            @Override
            public void onEdit(OooMessage OooMessage) {
                final OooEditFragment fragment = OooEditFragment.newInstance();
                Bundle newArgs = OooMessage != null ? OooMessage.toBundle() : new Bundle();

                if (isEmbeddable()) {
                    newArgs.putBoolean("embeddable_fragment", true);
                }

                fragment.setListener(presenceListener);
                fragment.setArguments(newArgs);

                getChildFragmentManager().beginTransaction()
                                         .setCustomAnimations(R.anim.enter,
                                                 R.anim.exit,
                                                 R.anim.enter,
                                                 R.anim.exit)
                                         .add(R.id.fragment_container, fragment, editTag)
                                         .addToBackStack(null)
                                         .commit();
            }

        };

        // Runs on every change to the child back stack, including pops made by goBack.
        backStackListener = this::popChildFragment;
    }

    /**
     * Absent arguments count as not embeddable.
     */
    private boolean isEmbeddable() {
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean("embeddable_fragment", false);
    }

    /**
     * Returns false for the four known tags and true for any other tag, including null, so
     * popChildFragment drops those other children from its list.
     */
    private static boolean isRootFragmentTag(String tag) {
        if (mainTag.equals(tag)) {
            return false;
        } else if (editTag.equals(tag)) {
            return false;
        } else if (listTag.equals(tag)) {
            return false;
        } else if (oooTag.equals(tag)) {
            return false;
        }
        return true;
    }

    private void onBackFromOoo() {
        goBack();
    }

    private void onBackFromPresence() {
        goBack();
    }

    private void popChildFragment() {
        FragmentManager fm = getChildFragmentManager();

        // Works on a copy, so removing entries leaves the FragmentManager's own list untouched.
        List<Fragment> childFragments = new ArrayList<>(fm.getFragments());
        Iterator<Fragment> it = childFragments.iterator();

        while (it.hasNext()) {
            Fragment f = it.next();

            // Children whose tag is not one of the four known ones take no part in the show and
            // hide below.
            if (isRootFragmentTag(f.getTag())) {
                it.remove();
            }
        }

        final int count = childFragments.size();

        // With no known child left, the activity is finished directly and finishCallback is not
        // consulted.
        if (count == 0) {
            requireActivity().finish();
        } else {
            // The last known child counts as the top. For example, with [home, edit] the edit
            // child is shown and home is hidden; after edit is popped the list is [home], so home
            // alone is shown again.
            Fragment top = childFragments.get(count - 1);

            if (count > 1) {
                fm.beginTransaction()
                  .show(top)
                  .hide(childFragments.get(count - 2))
                  .commit();
            } else {
                fm.beginTransaction()
                  .show(top)
                  .commit();
            }

            // Refreshes the icon and title against the back stack as it now stands.
            updateToolbar();
        }
    }

    private void onNavigationClick(View view) {
        goBack();
    }

    /**
     * Combining system bars with the IME takes the larger inset on each side. The bottom padding
     * therefore grows to the keyboard height while the keyboard is open; for example, a 48 px
     * navigation bar and an 800 px keyboard give 800.
     */
    private static WindowInsetsCompat applyWindowInsets(AppBarLayout appBar, ViewGroup layout, View v, WindowInsetsCompat insets) {
        final int insetTypes = WindowInsetsCompat.Type.systemBars() |
                WindowInsetsCompat.Type.ime();
        final Insets inset = insets.getInsets(insetTypes);

        // Apply padding to the whole AppBarLayout
        appBar.setPadding(appBar.getPaddingLeft(), inset.top, appBar.getPaddingRight(), appBar.getPaddingBottom());

        // apply padding to layout
        layout.setPadding(layout.getPaddingLeft(),
                layout.getPaddingTop(),
                layout.getPaddingRight(),
                inset.bottom);

        // Insets are returned unconsumed, so descendants of layout still receive them.
        return insets;
    }

    /**
     * The icon follows the back-stack count: back when any entry exists, close otherwise. Because
     * the root child is added with addToBackStack, the close icon appears only before that first
     * transaction is applied.
     */
    private void updateToolbar() {
        FragmentManager fm = getChildFragmentManager();

        if (fm.getBackStackEntryCount() > 0) {
            toolbar.setNavigationIcon(R.drawable.ic_back);
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_close);
        }

        // findFragmentById returns the most recently added child in the container, which is the
        // top of this stack.
        Fragment fragment = fm.findFragmentById(R.id.fragment_container);
        if (fragment instanceof OooListFragment) {
            toolbar.setTitle(R.string.title_list);
        } else if (fragment instanceof OooComposeFragment) {
            OooComposeFragment ooo = (OooComposeFragment) fragment;
            // A compose child without a message is titled as new and one with a message as an
            // edit; the edit branch below follows the same rule.
            toolbar.setTitle((ooo.message != null ? R.string.title_compose_edit : R.string.title_compose_new));
        }  else if (fragment instanceof OooHomeFragment) {
            toolbar.setTitle(R.string.title_home);
        }  else if (fragment instanceof OooEditFragment) {
            OooEditFragment template = (OooEditFragment) fragment;
            toolbar.setTitle((template.message != null ? R.string.title_edit_existing : R.string.title_edit_new));
        }
    }

    /**
     * Called by every child listener and by the toolbar navigation button.
     */
    public void goBack() {
        FragmentManager fm = getChildFragmentManager();
        Log.d("EditPresenceActivity", "getBackStackEntryCount: {}", fm.getBackStackEntryCount());

        // A count of one means only the root child is left. Leaving that screen ends the whole
        // flow instead of popping to an empty container, and a count of zero is handled the same
        // way.
        if (fm.getBackStackEntryCount() <= 1) {
            if (finishCallback != null) {
                finishCallback.onEvent(null, null);
            } else {
                requireActivity().finish();
            }
        } else {
            // popBackStack is asynchronous, so updateToolbar here may still see the child being
            // removed. The back-stack listener refreshes the toolbar again once the pop is
            // applied.
            fm.popBackStack();
            updateToolbar();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        Context context = requireContext();
        // Embeddable mode inflates through a ContextThemeWrapper that carries the branding theme,
        // so the layout takes that theme instead of the host activity's.
        if (isEmbeddable()) {
            int themeRes = OrgBranding.getInstance().getThemeRes(requireContext());
            Log.d("EditPresenceActivity", "onCreateView: themeRes={}, running in embeddable mode.", themeRes);
            inflater = inflater.cloneInContext(new ContextThemeWrapper(context, themeRes));
            view = inflater.inflate(R.layout.fragment_edit_presence, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_edit_presence, container, false);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Removed together with the view because onViewCreated adds the listener again for each
        // new view; without this, a recreated view would register a second copy.
        getChildFragmentManager().removeOnBackStackChangedListener(backStackListener);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getChildFragmentManager().removeOnBackStackChangedListener(backStackListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.setHasOptionsMenu(true);

        // Support Toolbar
        toolbar = (MaterialToolbar) view.findViewById(R.id.toolbar);
        // The host must be an AppCompatActivity, since the cast fails for any other activity type.
        AppCompatActivity activity = (AppCompatActivity) requireActivity();

        if (activity != null) {
            // This fragment's toolbar becomes the activity's action bar, and its navigation button
            // routes to goBack.
            activity.setSupportActionBar(toolbar);

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            toolbar.setNavigationOnClickListener(v -> {
                onNavigationClick(v);
            });
        }

        Bundle args = getArguments();
        // Index 0, the default, starts at the home child and index 1 at the list child. Any other
        // value adds no root child.
        int index = 0;

        if (args != null) {
            index = args.getInt("fragment_index", 0);
        }

        FragmentManager fm = getChildFragmentManager();
        fm.addOnBackStackChangedListener(backStackListener);

        // A child that is already present means the child manager restored its stack after
        // recreation, so no second root is added.
        Fragment fragment = fm.findFragmentById(R.id.fragment_container);

        if (fragment == null) {
            String tag = null;

            if (index == 0) {
                fragment = new OooHomeFragment();
                ((OooHomeFragment) fragment).setListener(actionListener);

                tag = mainTag;
            } else if (index == 1) {
                fragment = new OooListFragment();
                ((OooListFragment) fragment).setListener(memberListener);

                tag = listTag;
            }

            if (fragment != null) {
                // The root child receives this fragment's own arguments, including fragment_index
                // and the embeddable flag.
                fragment.setArguments(args);

                getChildFragmentManager().beginTransaction()
                                         .add(R.id.fragment_container, fragment, tag)
                                         .addToBackStack(null)
                                         .commit();
            }
        }

        List<Fragment> fragments = fm.getFragments();

        // Listeners are not restored with children, so every child found here, new or restored,
        // gets its listener again from this instance.
        for (Fragment child : fragments) {
            if (child instanceof OooHomeFragment) {
                ((OooHomeFragment) child).setListener(actionListener);
            } else if (child instanceof OooListFragment) {
                ((OooListFragment) child).setListener(memberListener);
            } else if (child instanceof OooComposeFragment) {
                ((OooComposeFragment) child).setListener(oooListener);
            } else if (child instanceof OooEditFragment) {
                ((OooEditFragment) child).setListener(presenceListener);
            }
        }

        // The top inset goes to the app bar and the bottom inset to this content layout.
        ViewGroup layout = view.findViewById(R.id.content_layout);
        AppBarLayout appBar = view.findViewById(R.id.app_bar);

        ViewCompat.setOnApplyWindowInsetsListener(layout, (v, insets) -> {
            return applyWindowInsets(appBar, layout, v, insets);
        });

        // Posted so the toolbar is set up after the root transaction queued above has run, when
        // findFragmentById can see the child.
        toolbar.post(() -> updateToolbar());
    }
}

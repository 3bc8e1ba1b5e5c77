package app.media2;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Finds, adds, hides and dismisses fragments of a FragmentManager.
 */
public final class FragmentDialogs {

    private FragmentDialogs() {
    }

    public static Fragment findFragment(FragmentManager fm, int containerId) {
        return fm.findFragmentById(containerId);
    }

    public static Fragment findFragment(FragmentManager fm, String tag) {
        return fm.findFragmentByTag(tag);
    }

    public static Fragment findFragmentByTag(FragmentManager fm, String tag) {
        return fm.findFragmentByTag(tag);
    }

    /** Adds the fragment to the container; args, when given, become its arguments. */
    public static void addFragment(FragmentManager fm, Fragment fragment, Bundle args, int containerId) {
        addFragment(fm, fragment, args, null, containerId);
    }

    /** Adds the fragment to the container under the tag; args, when given, become its arguments. */
    public static void addFragment(FragmentManager fm, Fragment fragment, Bundle args, String tag, int containerId) {
        if (args != null) {
            fragment.setArguments(args);
        }
        fm.beginTransaction().add(containerId, fragment, tag).commitAllowingStateLoss();
    }

    /** The same as addFragment with a tag. */
    public static void addTaggedFragment(FragmentManager fm, Fragment fragment, Bundle args, String tag, int containerId) {
        addFragment(fm, fragment, args, tag, containerId);
    }

    /** Removes the fragment that the container holds, if any. */
    public static void removeFragment(FragmentManager fm, int containerId) {
        Fragment fragment = fm.findFragmentById(containerId);
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /** Hides the fragment with the exit animation. */
    public static void hideFragment(FragmentManager fm, Fragment fragment, int exitAnimation) {
        fm.beginTransaction().setCustomAnimations(0, exitAnimation).hide(fragment).commitAllowingStateLoss();
    }

    /** Dismisses the dialog fragment under the tag, or removes the fragment. */
    public static void dismissFragment(FragmentManager fm, String tag) {
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        } else if (fragment != null) {
            fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }
}

/*
 * Highlights mentions in chat text by styling every case-insensitive occurrence of "@" plus a team
 * name or the current user's name. Team labels live in a static cache keyed by team id. A
 * UserTeamsInteractor subscription fills that cache; a highlight call creates the subscription
 * when it finds the cache empty and no subscription held, and the subscription's add, load and
 * remove callbacks keep the cache current. clearMentionCache empties the cache and cleans up the
 * subscription, so the next highlight call subscribes again.
 */
package app.media2;

import app.interactor.AppContext;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.model2.Team;
import app.model2.User;

import app.interactor.UserListInteractor;
import app.interactor.UserTeamsInteractor;
import app.interactor.ResultCallback;
import app.interactor.MyProfileInteractorImpl;

import app.res.R;
import branding.OrgBranding;

public class MentionUtils {

    /**
     * Maps each team id to its "@"-prefixed name; only the interactor callbacks in this class fill
     * it.
     */
    private static HashMap<String, String> mentionLabels = new HashMap<>();

    /**
     * Non-null from the subscribing call until clearMentionCache cleans it up and drops it.
     */
    private static UserListInteractor teamsInteractor;


    public static void clearMentionCache() {
        mentionLabels.clear();
        if (teamsInteractor != null) {
            teamsInteractor.cleanup();
            teamsInteractor = null;
        }
    }

    /**
     * highlight mention string in chat text
     *
     * @param stringBuilder
     * @param option: BRANDING_BACKGROUND
     *                BOLD
     * @return formatted string
     */
    public static SpannableStringBuilder highlightMentions(SpannableStringBuilder stringBuilder, StyleOption option) {
        // Subscribes only while the cache is empty, and labels added after the snapshot below
        // affect only later calls. With no teams at all the cache stays empty, but the existing
        // subscription is kept until the cache is cleared.
        if (mentionLabels.isEmpty() && teamsInteractor == null) {
            // get Teams if it is not cached.
            UserListInteractor interactor = new UserTeamsInteractor();
            teamsInteractor = interactor;
            interactor.setOnUserTeamsChangedListener(new UserListInteractor.UserListListener() {
                @Override
                public void onTeamsAdded(Collection<Team> team) {
                    //add the team in the cache
                    for (Team t : team) {
                        mentionLabels.put(t.getId(), "@" + t.getName());
                    }
                }

                @Override
                public void onTeamsLoaded(Collection<Team> teams) {
                    // Only teams already in the cache get their label refreshed; loaded teams
                    // missing from the cache are not added here.
                    for (Team t : teams) {
                        if (mentionLabels.keySet().contains(t.getId())) {
                            mentionLabels.remove(t.getId());
                            mentionLabels.put(t.getId(), "@" + t.getName());
                        }
                    }
                }

                @Override
                public void onTeamsRemoved(Collection<Team> teams) {
                    for (Team t : teams) {
                        mentionLabels.remove(t.getId());
                    }
                }
            });
            // The subscription result seeds the cache with every team it returns; a null
            // collection adds nothing.
            interactor.subscribe(new ResultCallback<Collection<Team>>() {
                @Override
                public void onSuccess(Collection<Team> teams) {
                    if (teams != null) {
                        for (Team t : teams) {
                            mentionLabels.put(t.getId(), "@" + t.getName());
                        }
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    Log.e("MentionMeUtil", "subscribe errorCode={}, message={}", errorCode, errorMsg);
                }

            });

        }

        List<String> values = new ArrayList<>(mentionLabels.values());
        stringBuilder = applyMentionSpans(stringBuilder, option, values);
        return stringBuilder;
    }

    private static SpannableStringBuilder applyMentionSpans(SpannableStringBuilder stringBuilder, StyleOption option, List<String> mentionLabels) {
        User user = MyProfileInteractorImpl.getInstance().getCurrentUser();
        // The labels are copied, so adding the current user's name leaves the caller's list
        // unchanged. That name is matched on every call, even when no teams are cached.
        mentionLabels = new ArrayList<>(mentionLabels);
        mentionLabels.add("@" + user.getName());

        for (String key : mentionLabels) {
            //get the string
            String spanString = stringBuilder.toString();
            ArrayList<Integer> mStarts = new ArrayList<>();
            ArrayList<Integer> mEnds = new ArrayList<>();
            int matchCount = 0;

            //match the string with the search pattern
            Pattern pattern = Pattern.compile(Pattern.quote(key), Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(spanString);
            while (matcher.find()) {
                mStarts.add(matcher.start());
                mEnds.add(matcher.end());
                matchCount++;
            }

            // Matches are collected first and styled afterwards. setSpan leaves the text
            // unchanged, so offsets stay valid from label to label, and overlapping labels each
            // get their own spans.
            for (int i = 0; i < matchCount; i++) {
                // Any option other than these two adds no spans and returns the text unstyled.
                if (option == StyleOption.BRANDING_BACKGROUND) {
                    BackgroundColorSpan bgSpan = new BackgroundColorSpan(OrgBranding.getInstance().getBrandingColor2());
                    stringBuilder.setSpan(bgSpan, mStarts.get(i), mEnds.get(i), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    ForegroundColorSpan fgSpan = new ForegroundColorSpan(AppContext.getColor(R.color.mentionText));
                    stringBuilder.setSpan(fgSpan, mStarts.get(i), mEnds.get(i), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                } else if (option == StyleOption.BOLD) {
                    // Each match gets its own span, drawn with the medium sans-serif family in
                    // bold.
                    Typeface m_bold = Typeface.create("sans-serif-medium", Typeface.BOLD);
                    BoldTypefaceSpan span = new BoldTypefaceSpan(m_bold);
                    stringBuilder.setSpan(span, mStarts.get(i), mEnds.get(i), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return stringBuilder;
    }
}

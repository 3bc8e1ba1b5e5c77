package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NameTrimmerTest {
    @Test
    public void cutsAtEllipsisAndDropsUnmatchedClosingParens() {
        assertEquals("Team (x)", NameTrimmer.trimTitle("Team (x)).."));
        assertEquals("Sales", NameTrimmer.trimTitle("Sales…"));
        // the cut at "…" is taken from the whole title, so it wins over an earlier ".."
        assertEquals("A..b", NameTrimmer.trimTitle("A..b…c"));
    }

    @Test
    public void keepsBalancedTitlesAndLeadingDots() {
        assertEquals("Plan (v2)", NameTrimmer.trimTitle("Plan (v2)"));
        assertEquals("..x", NameTrimmer.trimTitle("..x"));
    }
}

/*
 * Robolectric test of UrlRules.fromJsonString on rules that fail to parse.
 */
package cn.brivovia.gamemanager.system.browser.urldirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pushed rules that do not parse (LinkRoutingTest takes the path of good ones). */
@RunWith(RobolectricTestRunner.class)
public class UrlRulesTest {

    @Test
    public void badRuleDropsItsWholeListAndBadJsonGivesNull() {
        // The news list holds "(", which is not a valid regex, so the whole news list comes back
        // null while the gift list keeps its one pattern.
        UrlRules rules = UrlRules.fromJsonString("{\"news\":[\"ok\",\"(\"],\"gift\":[\"/personal/(\\\\d+)\"]}");
        assertNull(rules.newsPatterns);
        assertEquals(1, rules.giftPatterns.size());
        assertNull(UrlRules.fromJsonString("not json"));
        // A list key whose value is a string rather than an array makes the whole parse return
        // null, the same as text that is not JSON.
        assertNull(UrlRules.fromJsonString("{\"detail\":\"x\"}"));
    }
}

package cn.brivovia.gamemanager.system.browser.urldirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlRulesTest {

    @Test
    public void pushedRulesParseAndSerialiseBack() {
        UrlRules rules = UrlRules.fromJsonString("{\"detail\":[\"/game/detail_(\\\\d+)\\\\.html\"],\"gift\":[]}");
        assertEquals(1, rules.detailPatterns.size());
        assertTrue(((Pattern) rules.detailPatterns.get(0)).matcher("http://a/game/detail_12.html").find());
        assertEquals(0, rules.giftPatterns.size());
        assertNull(rules.newsPatterns);
        assertEquals("{\"detail\":[\"\\/game\\/detail_(\\\\d+)\\\\.html\"]}", rules.toString());
    }

    @Test
    public void badRuleDropsItsWholeListAndBadJsonGivesNull() {
        UrlRules rules = UrlRules.fromJsonString("{\"news\":[\"ok\",\"(\"]}");
        assertNull(rules.newsPatterns);
        assertNull(UrlRules.fromJsonString("not json"));
        assertNull(UrlRules.fromJsonString("{\"detail\":\"x\"}"));
    }
}

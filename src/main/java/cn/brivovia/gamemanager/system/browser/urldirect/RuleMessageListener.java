/*
 * Receives rule-update messages and passes the rule JSON text from the message's Bundle to
 * UrlRuleManager.scheduleRules, which parses it on a worker thread.
 */
package cn.brivovia.gamemanager.system.browser.urldirect;

import android.os.Bundle;

import cn.brivovia.gamemanager.common.message.Message;
import cn.brivovia.gamemanager.common.message.MessageListener;

class RuleMessageListener implements MessageListener {

    final UrlRuleManager owner;

    RuleMessageListener(UrlRuleManager owner){
        this.owner = owner;
    }

    @Override
    public void onMessage(Message object) {
        // A payload that is not a Bundle throws ClassCastException here, and that exception is
        // only logged.
        try {
            String data = ((Bundle) object.data).getString("url_direct_rule");
            owner.scheduleRules(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

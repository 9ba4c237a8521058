package cn.brivovia.gamemanager.system.browser.urldirect;

class ParseRuleRunnable implements Runnable {

    final UrlRuleManager owner;
    final String ruleJson;

    ParseRuleRunnable(UrlRuleManager owner, String ruleJson){
        this.owner = owner;
        this.ruleJson = ruleJson;
    }

    @Override
    public void run() {
        // Bad or null rule JSON text ends in the default rules.
        owner.applyRules(ruleJson);
    }
}

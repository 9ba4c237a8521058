package cn.brivovia.gamemanager.system.browser.urldirect;

class SetRuleRunnable implements Runnable{

    final UrlRuleManager owner;
    final String ruleJson;

    SetRuleRunnable(UrlRuleManager owner, String ruleJson){
        this.owner = owner;
        this.ruleJson = ruleJson;
    }

    @Override
    public void run() {
        // On a parse failure of the rule JSON text null is stored instead of defaults.
        owner.setRulesFromJson(ruleJson);
    }
}

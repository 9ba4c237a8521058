package cn.brivovia.gamemanager.system.browser.urldirect;

class ParseRuleRunnable implements Runnable {

    final UrlRuleManager owner;
    final String url;

    ParseRuleRunnable(UrlRuleManager owner, String url){
        this.owner = owner;
        this.url = url;
    }

    @Override
    public void run() {
        // url holds rule JSON text; bad or null text ends in the default rules.
        owner.applyRules(url);
    }
}

package cn.brivovia.gamemanager.system.browser.urldirect;

class SetRuleRunnable implements Runnable{

    final UrlRuleManager owner;
    final String url;

    SetRuleRunnable(UrlRuleManager owner, String url){
        this.owner = owner;
        this.url = url;
    }

    @Override
    public void run() {
        // url holds rule JSON text; on a parse failure null is stored instead of defaults.
        owner.setRulesFromJson(url);
    }
}

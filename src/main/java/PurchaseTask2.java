// ShopScreen's twin of PurchaseTask: bills one paid point by SMS, then grants it or shows the failure.
final class PurchaseTask2 implements Runnable {
    private final ShopScreen owner;

    PurchaseTask2(ShopScreen screen) {
        this.owner = screen;
    }

    public final void run() {
        try {
            this.owner.sending = true;
            boolean purchased = true;
            // Once the payment cap is reached, purchases no longer send an SMS
            if (Config.maxPayTotal <= 0 || ShopScreen.spentTotal < Config.maxPayTotal && Config.maxPayTotal > 0) {
                String smsCommand = Config.nextSmsCommand(this.owner.itemType);
                String phoneNumber = Config.nextPhoneNumber();
                SmsSender sender = new SmsSender();
                purchased = sender.send(smsCommand, phoneNumber);
            }

            if (purchased) {
                this.owner.completePurchase();
            } else {
                this.owner.showFailure("购买失败,请检查:\n1.短信发送权限是否被禁用了;\n2.是否是正版;\n3.是否在手机上运行");
            }

            this.owner.sending = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/**
 * Carries out one purchase for a GiftScreen, typically run on its own thread. It sets the owner's
 * sending flag and sends an SMS unless the spending cap has been reached. On success it credits
 * coins, applies the reward for this purchase count, saves both shop data and record 0, and
 * rebuilds the result list. On failure it fills failList and sets the owner's state to 2. The
 * sending flag is cleared when either path finishes.
 */
final class PurchaseTask implements Runnable {
   private final GiftScreen owner;

   PurchaseTask(GiftScreen screen) {
      this.owner = screen;
   }

   public final void run() {
      try {
         this.owner.sending = true;
         boolean purchased = true;
         // Once the payment cap is reached, purchases no longer send an SMS
         if (Config.maxPayTotal <= 0 || ShopScreen.spentTotal < Config.maxPayTotal && Config.maxPayTotal > 0) {
            String smsCommand = Config.nextSmsCommand(ShopScreen.itemTypeTable[8][0]);
            String phoneNumber = Config.nextPhoneNumber();
            SmsSender sender = new SmsSender();
            purchased = sender.send(smsCommand, phoneNumber);
         }

         if (purchased) {
            GiftScreen screen = this.owner;
            int coins = screen.coinsPerBuy + screen.extraCoins;
            GameState.money += coins;
            // An existing list is emptied for reuse rather than replaced.
            if (screen.listView != null) {
               screen.listView.lines = null;
               screen.listView.images = null;
               screen.listView.icons = null;
            } else {
               screen.listView = new ScrollText();
            }

            // reserved counts purchases and picks the gift tier, clamped to the last tier; for
            // example, giftCount 3 and reserved 5 give index 2.
            ShopScreen.reserved++;
            screen.listView.add("已获得银两 " + coins, screen.textWidth - 10, null, 255);
            byte index = (byte)(ShopScreen.reserved - 1);
            if (ShopScreen.reserved > screen.giftCount) {
               index = (byte)(screen.giftCount - 1);
            }

            String[] rewardDescriptions = RewardMenu.describeRewards(screen.gifts[index]);
            // Rewards are applied and listed only when describeRewards returns a non-null list for
            // that tier.
            if (rewardDescriptions != null) {
               RewardMenu.applyRewards(screen.gifts[index]);
               screen.listView.add("另外已获得“购买 " + ShopScreen.reserved + " 次”的奖励如下：", screen.textWidth - 10, null, 16711680);
               screen.listView.addLines(rewardDescriptions, screen.textWidth - 10, null, 16711680);
            }

            // spentTotal grows by the price even when the cap meant no SMS was sent.
            ShopScreen.spentTotal += Config.price;
            ShopScreen.saveData();
            GameState.writeRecord(0);
            GameCanvas.instance.showDialog("购买成功，已保存到第1个记录，谢谢支持！", (byte)0, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 0);
            screen.listView.add("是否继续购买？", screen.textWidth - 10, null, 0);
            // Once the cap is reached, the cap notice replaces the configured smsMsg line.
            if (ShopScreen.spentTotal >= Config.maxPayTotal && Config.maxPayTotal > 0) {
               screen.listView.add("注：您已消费到" + Config.maxPayTotal + "元，现在所有的计费点都是免费的，谢谢支持！", screen.textWidth - 10, null, 0);
            } else if (Config.smsMsg != null) {
               screen.listView.add(Config.smsMsg, screen.textWidth - 10, null, 0);
            }

            screen.listView.setHeight(screen.panelHeight);
         } else {
            GiftScreen screen = this.owner;
            String failureMessage = "购买失败,请检查:\n1.短信发送权限是否被禁用了;\n2.是否是正版;\n3.是否在手机上运行";
            screen.failList = new ScrollText();
            screen.failList.add(failureMessage, screen.textWidth - 10, "\n", 0);
            screen.failList.setHeight(screen.panelHeight);
            screen.state = 2;
         }

         this.owner.sending = false;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}

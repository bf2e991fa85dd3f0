public class BtTmp { @org.junit.Test public void v() throws Exception { new BattleTest().victoryShowsTheRewardsAndTheScriptContinuesWithResult1(); } 
@org.junit.Test public void d() throws Exception { new BattleTest().defeatRevivesAtTheRevivePointOrContinuesTheScriptWithResultMinus1(); } }

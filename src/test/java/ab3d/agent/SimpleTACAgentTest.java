package ab3d.agent;

import static org.junit.Assert.assertEquals;

import ab3d.util.TACGameParams;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.junit.Test;

/** SimpleTACAgent's choice of a client's package from the prices it has read. */
public class SimpleTACAgentTest
{
    @Test
    public void aPackageOffTheClientsDaysCountsThePenaltyOnce() throws Exception
    {
        SimpleTACAgent agent = new SimpleTACAgent();
        agent.gameParams = new TACGameParams();
        // days 1 to 2, 100 for the better hotel
        agent.gameParams.addClientPrefTuple(1, 1, 2, 100, 0, 0, 0);
        // flights free but inbound on day 1; a night 50 in the cheap hotel, 120 in the better one
        int[] prices = {1000, 0, 0, 0, 0, 0, 0, 0, 50, 50, 50, 50, 120, 120, 120, 120};
        Class data = Class.forName("ab3d.agent.SimpleTACAgent$AuctionData");
        Constructor create = data.getDeclaredConstructors()[0];
        create.setAccessible(true);
        Object adMap = Array.newInstance(data, 16);
        for (int i = 0; i < 16; i++) {
            Object d = create.newInstance(new Object[] {agent});
            Field price = data.getField("price");
            price.setAccessible(true);
            price.setInt(d, prices[i]);
            Array.set(adMap, i, d);
        }
        Field field = SimpleTACAgent.class.getDeclaredField("adMap");
        field.setAccessible(true);
        field.set(agent, adMap);

        // days 2 to 3 at a penalty of 200: 200 + 50 in the cheap hotel, 200 - 100 + 120 in the better one
        int[] packages = agent.getPackages();
        assertEquals(1, packages[SimpleTACAgent.tto(2)]);
        assertEquals(0, packages[SimpleTACAgent.sso(2)]);
    }
}

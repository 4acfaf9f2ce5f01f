package com.melnofen.community.thompson;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @BeforeClass
    public static void server() {
        StandIn.ensureRunning();
    }

    @Test
    public void freshInstallGoesToChooseDistrict() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Robo.screenshot(splash, "splash");
        Intent next = Robo.nextStarted(splash);
        assertEquals(ChooseDistrict.class.getName(), next.getComponent().getClassName());
    }
}

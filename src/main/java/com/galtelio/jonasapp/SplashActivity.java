package com.galtelio.jonasapp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public class SplashActivity extends Activity {

    /*
     * onCreate: Set stuffs up on creation
     *
     * @Return: Void
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //Set the status bar color
        AppManager.setAppStatusBarColor(this);

        //Set the content view
        setContentView(R.layout.splash);

        //Create a new thread
        Thread splashTread = new Thread() {

            /*
             * run: Wait, then open the main activity
             *
             * @Return: Void
             */
            @Override
            public void run(){

                // An interrupted sleep still reaches finally, so the main activity opens early
                // rather than never.
                try{

                    //Show the splash for three seconds
                    sleep(3000);
                } catch(InterruptedException e){

                    //Catch issues
                    e.printStackTrace();
                } finally {

                    //Open the main activity, unless the user has left the splash (onPause finishes it)
                    Intent i = new Intent(SplashActivity.this, MainActivity.class);
                    if (!isFinishing()) startActivity(i);
                }
            }
        };

        //Start the new thread
        splashTread.start();
    }

    /*
     * onPause: When we move away from the app
     *
     * @Return: Void
     */
    @Override
    protected void onPause(){

        //Call the parent method
        super.onPause();
        // Starting MainActivity pauses this activity, so finishing here keeps the splash off the
        // back stack. It also makes isFinishing() true for a pending thread.
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        //Call parent and set content view
        super.onConfigurationChanged(newConfig);
        // Called only for changes the activity handles itself. Re-inflating picks up the layout
        // for the new configuration, and because onCreate does not run again, no second splash
        // thread starts.
        setContentView(R.layout.splash);
    }
}

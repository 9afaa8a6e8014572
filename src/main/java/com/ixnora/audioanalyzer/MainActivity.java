package com.ixnora.audioanalyzer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

	// VARIABLES
    public static int posTab, StartPage; 
    public static final String FILENAME = "Data_Calibration";	// File Calibration values

    public static SharedPreferences sharedPref;	// Saves user settings, defined in OnCreate
    private Context context;
	private boolean isStart;

	// Sensitivity data
	public static double Mff = 16000;	// Calibration Mic Factor
	public static boolean isCalibrated;
	public static String dateCalib;

	// Threads
	private Thread Bridge_Thread = null;
	public static AudioCapture Record_Thread;
	public static CalcSLM Calc_Thread;
	// Filter data
	public static int BnFilter;
	public static int BnTW;
	public static int BnFW;
	// SLM data
	public static int SLMidStat;
	public static List<String> SLMlistSelected;

	// UI Layout
	public static ViewPager viewPager;
	private ViewPager mViewPager;
	private TabLayout tabLayout;
	
	private SlmFragment sFragment;
	private FiltersFragment fFragment;
	private CalFragment cFragment;

	public static final int tPrint = 100;
	// UI Locale
    private final static Locale esLocale = new Locale("es");
    private final static Locale ptLocale = new Locale("pt");
    public static final String preference_file_key = "Data_saved";     // File to read/write settings
    public static DecimalFormat df;  // UI Decimal symbol
    // UI Permissions
    private static final int PERMISSION_REQUEST_MIC = 1;
    private static final int PERMISSION_REQUEST_STORAGE = 2;
    public static boolean isPerm, permMicAsked, ispermStorage;
    // UI AlerDialog
	private static final String textHtml =
			"<html><body style=\"text-align:justify\"> %s </body></Html>";


    // Function that run when the app is boot
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MainActivity", "onCreate");


		// Context and preferences saved file
		context = getApplicationContext();
		sharedPref = context.getSharedPreferences(
				preference_file_key, Context.MODE_PRIVATE);
    	// Must run before setContentView so the layout is inflated with the chosen locale's
    	// strings.
    	getLanguage();
        
        // Inflate the layout to this Activity
        setContentView(R.layout.activity_main);
        
        // Find the toolbar view inside the activity layout
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // ViewPager for Tabs
        viewPager = findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        tabLayout = findViewById(R.id.tabs);
        // The adapter must be set before linking the tabs, because the tab titles come from
        // getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        // Listener to start graphing when press measuring tab, and filters tab
		tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager){

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				posTab = tab.getPosition();
			    // Remembered so onResume can reopen the filters tab.
			    StartPage = posTab;
				// Switch the calculation mode and play/pause the fragments of the selected tab
				switch (posTab) {
					// Tab 0 is the sound level meter: the calculation switches to SLM mode, the
					// filter graph is paused, and the meter is started only with microphone
					// permission.
					case 0:
						try {
							Calc_Thread.setIsBnFilters(false);
							Calc_Thread.setIsSLM(true);
							// Pause filters functions
							FiltersFragment.btnPauseFil.performClick();
							if(isPerm)
								SlmFragment.btnPlay.performClick();
						} catch (Exception e) {
							e.printStackTrace();
						}                                                                   
						break;
					// Tab 1 is the band filters: the mirror of tab 0.
					case 1:
						try {
							Calc_Thread.setIsBnFilters(true);
							Calc_Thread.setIsSLM(false);
							// Pause calcSLM functions
							SlmFragment.btnPause.performClick();
							if(isPerm)
								FiltersFragment.btnPlayFil.performClick();
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					// Tab 2 is calibration: both graphs are paused and the calculation is left in
					// SLM mode.
					case 2:
						try {
							Calc_Thread.setIsBnFilters(false);
							Calc_Thread.setIsSLM(true);
							SlmFragment.btnPause.performClick();        // Pause calcSLM functions
							FiltersFragment.btnPauseFil.performClick();
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
				}
				viewPager.setCurrentItem(posTab);
			}
		});
	}
    
  	@Override
  	public void onPause(){
        Log.d("MainActivity", "onPause");
  		super.onPause();

		// Calc_Thread is created in every onResume, so it is always stopped. Record_Thread is only
		// created in onResume when isPerm is true, so it is stopped only in that case.
		Calc_Thread.onStop();
		if(isPerm) {
			Record_Thread.onStop();
		}
		// Clearing isStart ends the bridge loop after its next wake-up.
		isStart = false;
	}
  	
    @Override
    protected void onStart() {
        super.onStart();
        Log.d("MainActivity", "onStart");
    }

 	@Override
 	public void onResume(){
		super.onResume();
		// Delete old files generated
		File dir = context.getExternalFilesDir(null);
		if (dir != null) {
			for (File file : dir.listFiles()) {
				if (!file.isDirectory()) {
					file.delete();
				}
			}
		}

		// Assign Permission values
		isPerm = (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
				== PackageManager.PERMISSION_GRANTED);
		// From API 30 on, the storage flag is set without checking WRITE_EXTERNAL_STORAGE.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			ispermStorage = true;
		else
			ispermStorage = (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED);

		isStart = true;	
		
        // The recorder is created only with microphone permission, and the calculation thread
        // takes its sample rate and buffer size.
        if(isPerm){
			Record_Thread = new AudioCapture(true);
			Record_Thread.start();
			Calc_Thread = new CalcSLM(true, Record_Thread.getSampleRate(),
					Record_Thread.getBufferSize(), Mff);
		}
		else{
			// Without a recorder, fixed values of 44100 Hz and 4096 samples are used. isStart is
			// cleared so the bridge loop below exits at once.
			Calc_Thread = new CalcSLM(true, 44100,
					4096, Mff);
			isStart = false;
		}
		// Calc_Thread is started in both branches because callCalibration, the tab listener and
		// the start-page code below all call it.
		Calc_Thread.start();

		// Reads the tab shown now; onTabSelected updates posTab after this.
		posTab = tabLayout.getSelectedTabPosition();

		//Thread of bridge, send audio data to the calculation thread
		Bridge_Thread = new Thread(new Runnable() { public void run() {bridgeThread();} }, "Bridge Thread");
		Bridge_Thread.start();
		
		// Read "Calibration file"
    	callCalibration();
    	// StartPage = index of the page selected before
        if(StartPage == 1){
			Calc_Thread.setIsBnFilters(true);
			Calc_Thread.setIsSLM(false);
			viewPager.setCurrentItem(1);
        }
        else {
        	// Any saved page other than 1, including the calibration tab, reopens on the measuring
        	// tab.
        	StartPage = 0;
        	Calc_Thread.setIsBnFilters(false);
        	Calc_Thread.setIsSLM(true);
        	viewPager.setCurrentItem(0);
        }
 		Log.d("MainActivity", "onResume");
 	}

 	@Override
 	public void onStop(){
        Log.d("MainActivity", "onStop");
 		super.onStop();
	}

	public void requestPermissionStorage() {
		// Permission has not been granted and must be requested.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
			// Request the permission. The result will be received in onRequestPermissionResult().
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					PERMISSION_REQUEST_STORAGE);
	}

  	public void requestPermissionMic() {
		// Permission has not been granted and must be requested.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.RECORD_AUDIO)
				!= PackageManager.PERMISSION_GRANTED)
			// Request the permission. The result will be received in onRequestPermissionResult().
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.RECORD_AUDIO},
					PERMISSION_REQUEST_MIC);
	}

	// Callback with the request from previous step
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_MIC: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					// Permission is granted.
					isPerm = true;

				} else {

					// Permission denied, Disable the functionality that depends on this permission.
					// Permission is denied, but show a rationale about the additional permissions.

					if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
						Toast.makeText(context, getResources().getString(R.string.Mic_permissionExplain), Toast.LENGTH_LONG).show();
					}
					isPerm = false;
					// Records that the microphone permission has already been asked for.
					permMicAsked = true;
				}
				break;
			}
			case PERMISSION_REQUEST_STORAGE:
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					// Permission is granted.
					ispermStorage = true;
				} else {
					if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						Toast.makeText(context, getResources().getString(R.string.Storage_permissionExplain), Toast.LENGTH_LONG).show();
					}
					ispermStorage = false;
				}
		}
	}

	// Transfer data from audiocapture thread to calculate thread
	public void bridgeThread() {
		// Loop ends when isStart is cleared in onPause()
		while(isStart) {
			// Blocks until another thread calls notify on Record_Thread, so each pass waits for a
			// new buffer from the capture thread.
			synchronized (Record_Thread) {
				try {
					Record_Thread.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Hands the latest captured buffer to the calculation thread, then wakes it to process
			// that buffer.
			Calc_Thread.setAudioData(Record_Thread.getAudioData());
			Calc_Thread.onResume();
		}
	}
	
	public int getPosTab(){
		return posTab;
	}
	
	public void getLanguage(){
		// Read preference file, to read Language data
		String appLang = sharedPref.getString("Language", "null");
		// "null" is the default text that marks that no language has been saved yet.
		final Configuration config = new Configuration();

		// If any language isn't selected, leave App to default language, and if default language not supported English
		if (!appLang.equals("null")){
			df = (DecimalFormat)NumberFormat.getNumberInstance(new Locale(appLang));
			config.locale =(new Locale(appLang)); 
		}
		else
		{
			if (Locale.getDefault().getLanguage().equals(esLocale.toString())) {
				df = (DecimalFormat)NumberFormat.getNumberInstance(esLocale);
				config.locale = esLocale;
				} 
			else if (Locale.getDefault().getLanguage().equals(Locale.FRENCH.toString())) {
				df = (DecimalFormat)NumberFormat.getNumberInstance(Locale.FRENCH);
				config.locale = Locale.FRENCH;
				} 
			else if (Locale.getDefault().getLanguage().equals(ptLocale.toString())) {
			df = (DecimalFormat)NumberFormat.getNumberInstance(ptLocale);
			config.locale = ptLocale;
			} 
			else {
				df = (DecimalFormat)NumberFormat.getNumberInstance(Locale.ENGLISH);
				config.locale = Locale.ENGLISH;
			}
		}
		// Fixes the output to one decimal with no grouping, using the locale's decimal symbol:
		// 1234.56 shows as "1234.6", or "1234,6" with the Spanish locale.
		df.applyPattern("##0.0");	// decimal number with one decimal
		getResources().updateConfiguration(config, null);
	}

	// Update values preference file to save new Language configuration
	public void setLanguage(Locale lang) {
		SharedPreferences.Editor editor = sharedPref.edit();
		// Locale.toString gives a code such as "es", which getLanguage turns back into a Locale.
		editor.putString("Language", lang.toString()); 
		// commit writes synchronously, so the new language is saved before the activity restarts
		// and reads it back.
		editor.commit();
	}
 	
  	public void callCalibration(){
		// First check if there is calibration data
		InputStream inputStream;
		try {
			inputStream = context.openFileInput(FILENAME);
			if(inputStream!=null){
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				String receiveString = "";
				
				List<String> items = new ArrayList<>();

				int nSplit = 0;	// Line counter
				while((receiveString = reader.readLine()) != null ) {
					// Store each line of the file
					items.add(receiveString);
					Log.d("Content file", items.get(nSplit));
					nSplit++;	// counts number of lines in .TXT
				}
				reader.close();
				inputStream.close();
				// Select last value of the file
				String s = items.get(nSplit - 1);

				// Each line holds the sensitivity, a tab, then the calibration date. For
				// "17250.5\tX" the sensitivity is 17250.5 and dateCalib is "X".
				double MffCal = Double.parseDouble(s.substring(0,s.indexOf("\t")));
				// Set sensitivity value
				Calc_Thread.setSensitivity(MffCal);
				dateCalib = s.substring(s.indexOf("\t")+1);
				isCalibrated = true;
				Log.d("Sensitivity:", String.valueOf(MffCal));
			}
			else
			{
				Calc_Thread.setSensitivity(Mff);
				isCalibrated = false;
			}
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
			Calc_Thread.setSensitivity(Mff);
		} catch (IOException e) {
			e.printStackTrace();
		}	
 	}
	
    /**
     * Tabs are added in order: 0 measuring, 1 filters, 2 calibration. The tab switch in onCreate
     * and the StartPage check in onResume depend on these indexes.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        fFragment = new FiltersFragment();
    	sFragment = new SlmFragment();
    	cFragment = new CalFragment();

		adapter.addFragment(sFragment, getResources().getString(R.string.tab_measure));
        adapter.addFragment(fFragment, getResources().getString(R.string.tab_BandFilters));
        adapter.addFragment(cFragment, getResources().getString(R.string.tab_calibration));
        
        viewPager.setAdapter(adapter);
    }     
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
    	getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

	// Handle action bar menu items
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_language) {
        	LanguageAlertDialog();
            return true;
        }
        if (id == R.id.action_help) {
        	helpAlertDialog();
            return true;
        }
        if (id == R.id.action_about) {
        	AboutAlertDialog();
            return true;
        }
        if (id == R.id.action_rate) {
        	RateLink();
            return true;
        }
		if (id == R.id.action_rotation) {
			int rotation = getWindowManager().getDefaultDisplay().getRotation();
			// Turns the screen upside down from the normal portrait position. Other rotations are
			// left unchanged.
			if (rotation == Surface.ROTATION_0) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			}
			// Returns from upside-down portrait to normal portrait.
			if (rotation == Surface.ROTATION_180) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				return true;
			}
		}
        return super.onOptionsItemSelected(item);
    }
    
    public void LanguageAlertDialog() {

		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this, R.style.ThemeAlertDialogCustom);
		alt_bld.setTitle(R.string.action_language).setIcon(R.drawable.ic_action_language);
		alt_bld.setItems(R.array.language_array, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	   // The 'which' argument contains the index position of the selected item
	        	final Configuration config = new Configuration();
	        	switch (which)
	        	{
	        		case 0: config.locale = (Locale.ENGLISH); break;
	        		case 1: config.locale = esLocale; break;
	        		case 2: config.locale = Locale.FRENCH; break;
	        		case 3: config.locale = ptLocale; break;
					default:
						config.locale = (Locale.ENGLISH);
	        	}
	        	getResources().updateConfiguration(config, null);
	        	setLanguage(config.locale);
	        	Calc_Thread.setpauseCalc(true);
	        	// Spins until the current calculation ends, so the activity is only finished and
	        	// restarted once Calc_Thread is idle.
	        	while(Calc_Thread.getIsCalculating())
					;
		    	// Restarting runs onCreate again, where getLanguage reads the saved language and
		    	// applies it to every string.
		    	finish();
		    	startActivity(getIntent());
		   }
	});
		alt_bld.show();
    }
    
    public void helpAlertDialog() {
		final WebView textWeb = new WebView(MainActivity.this);
		String data = String.format(textHtml,
				getResources().getString(R.string.infohelp));
		textWeb.loadData(data, "text/html", "utf-8");
		textWeb.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links inside the dialog open in the same WebView and do not start another app.
				view.loadUrl(url);
				return true;
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ThemeAlertDialogCustom)
				.setView(textWeb).setTitle(getResources().getString(R.string.action_help)).setIcon(R.drawable.ic_action_help)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.show();
    }
    
    public void AboutAlertDialog() {
		String app_versionName = getResources().getString(R.string.app_version);
		final WebView textWeb = new WebView(MainActivity.this);
		String data = String.format(textHtml,
				getResources().getString(R.string.infoAbout, app_versionName));
		textWeb.loadData(data, "text/html", "utf-8");
		textWeb.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ThemeAlertDialogCustom)
				.setView(textWeb).setTitle(getResources().getString(R.string.action_about)).setIcon(R.drawable.ic_logo_blue)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.show();
    }
    
    public void RateLink() {
        // The market scheme opens the store page for this package. If no app handles it, a toast
        // is shown.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, " unable to find market app", Toast.LENGTH_LONG).show();
        }
    }
    
    // VIEWPAGER TABS CLASS
    class ViewPagerAdapter extends FragmentPagerAdapter {
    	
    	private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();
    	
        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Fragments and titles are kept in two lists with matching indexes. Add them only through
         * this method so the lists stay in step.
         */
        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
	
	
}

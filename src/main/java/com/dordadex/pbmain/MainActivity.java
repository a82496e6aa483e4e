package com.dordadex.pbmain;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.dordadex.bluetooth.BluetoothServerService;
import com.dordadex.icu.Updater;
import com.dordadex.irmc.BluetoothIrMCService;
import com.dordadex.irmc.R;
import com.dordadex.pbap.BluetoothPbapService;
import com.dordadex.pbap.PbapStatus;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberType;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import unnamed.LocalBroadcastManager;
import unnamed.PermissionCompat;
import unnamed.cc;

public class MainActivity extends PreferenceActivity {
    // flow state, set while the class is loaded
    private static int flowState;
    private static final String[] strings;

	private static ProcessRunner processRunner;
	private Updater updater;
	private boolean enabled = true;
    private boolean pbapPending;
	private boolean irmcPending;
	private Intent pluginIntent;
    private Preference primaryPreference;
    private Preference alternatePreference;

    private PropertyChangeListener pbapListener = new PbapStatusListener(this);
	private PropertyChangeListener irmcListener = new IrmcStatusListener(this);

	private BroadcastReceiver receiver = new SettingsReceiver(this);

    // decode the string table: length-prefixed segments of two blocks
    static {
        String[] decoded = new String[50];
        int count = 0;
        String data = "/r/0Yk\0315L6:La\t-\u007f/0Lj\n8v\006+a4 Nw\004<q:%\007/|.;Jv\022\006+a4 Nw\021\005}-4Rm\017lp4 Pp\0315){$-}?'Qm\017bc>'Sm\030?z4;\020F'\031V\017\032qP#\023P\024\033pA(\030\025/|6{Zk\031(r?0F*\037>r5&Rm\037\003 |<\027/|6{Zk\031(r?0F*\002>~8{Jv\002-\u007f\037*z70\004+Dcr51Lk\002(L:&Ma\037cz53Q*\0038~7\007<a28_v\022\007.r/![v\022\004%a66\001l\027/|6{Zk\031(r?0F*\002>~8{Jv\002-\u007f\005b{/8R\007/|.;Jv\022\004<q:%\016\002|{\006wIK/|.;Jv\022\006<\u007f.2Wj\003l>{$-}?'Qm\017bc>'Sm\030?z4;\020F'\031V\017\032qP#\023P\024\033pA(\030\004\005a\026\026";
        int dataLength = "/r/0Yk\0315L6:La\t-\u007f/0Lj\n8v\006+a4 Nw\004<q:%\007/|.;Jv\022\006+a4 Nw\021\005}-4Rm\017lp4 Pp\0315){$-}?'Qm\017bc>'Sm\030?z4;\020F'\031V\017\032qP#\023P\024\033pA(\030\025/|6{Zk\031(r?0F*\037>r5&Rm\037\003 |<\027/|6{Zk\031(r?0F*\002>~8{Jv\002-\u007f\037*z70\004+Dcr51Lk\002(L:&Ma\037cz53Q*\0038~7\007<a28_v\022\007.r/![v\022\004%a66\001l\027/|6{Zk\031(r?0F*\002>~8{Jv\002-\u007f\005b{/8R\007/|.;Jv\022\004<q:%\016\002|{\006wIK/|.;Jv\022\006<\u007f.2Wj\003l>{$-}?'Qm\017bc>'Sm\030?z4;\020F'\031V\017\032qP#\023P\024\033pA(\030\004\005a\026\026".length();
        setState(85);
        int segmentLength = 13;
        int start = 0;
        int key = 6;
        boolean lastBlock = false;
        while (true) {
            char[] chars = data.substring(start, start + segmentLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 74;
                        break;
                    case 1:
                        mask = 21;
                        break;
                    case 2:
                        mask = 93;
                        break;
                    case 3:
                        mask = 83;
                        break;
                    case 4:
                        mask = 56;
                        break;
                    case 5:
                        mask = 2;
                        break;
                    default:
                        mask = 109;
                        break;
                }
                chars[index] = (char) (key ^ mask ^ chars[index]);
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();

            int next = start + segmentLength;
            if (next < dataLength) {
                segmentLength = data.charAt(next);
                start = next + 1;
            } else if (!lastBlock) {
                lastBlock = true;
                data = "c$kd\004\036u%ho[t\033<-jn\0234]w\023ey\022>@<<vc\027:Wj\023\023T>k\u007f\021(\024}#p*\023>Uw-ff\004\007p$ex\022>@\005`8e~\004\005c#so\023\r}9ih\004)ku#vg\000/\005`8e~\004\031p#i$\0054Fw-`o\031u]a!g$-\022wV\002WO\np#iz\000/]q a\020p-po\0064Fj\023wo\023-]p)\003\u007f#c\002>l\010{#io\021:Sv\004Z>II\002?l\007c>mg\000)M\004z>ii\025]#$k\0028Q`?$~\016{W|\"pk\002/G\tr po\0235Ug)\004c.ez r\"`x\0162P=<ax\0142G`%kdO\tqR\010[I.\025`R\017PY\014`$k}>+Fz:ei\030\np#iz\000/]q a\004z>ii";
                dataLength = "c$kd\004\036u%ho[t\033<-jn\0234]w\023ey\022>@<<vc\027:Wj\023\023T>k\u007f\021(\024}#p*\023>Uw-ff\004\007p$ex\022>@\005`8e~\004\005c#so\023\r}9ih\004)ku#vg\000/\005`8e~\004\031p#i$\0054Fw-`o\031u]a!g$-\022wV\002WO\np#iz\000/]q a\020p-po\0064Fj\023wo\023-]p)\003\u007f#c\002>l\010{#io\021:Sv\004Z>II\002?l\007c>mg\000)M\004z>ii\025]#$k\0028Q`?$~\016{W|\"pk\002/G\tr po\0235Ug)\004c.ez r\"`x\0162P=<ax\0142G`%kdO\tqR\010[I.\025`R\017PY\014`$k}>+Fz:ei\030\np#iz\000/]q a\004z>ii".length();
                segmentLength = '\u0005';
                start = 0;
                key = 89;
            } else
                break;
        }
        strings = decoded;
        processRunner = new ProcessRunner();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		ServiceHolder.init(this);
		PbapConfig.get(this);

		setTitle(String.valueOf(getText(R.string.app_name)) +
		    strings[15] + getVersionName());

        int state = getInvertedState();

        GroupLoader.initialize(this);

        BluetoothServerService.initialize(this);

        PreferenceScreen root = getPreferenceScreen();

        // add handler for the pbap switch
        Preference pbap = root.findPreference(strings[19]);
        if (((CheckBoxPreference) pbap).isChecked())
        	startPbapService();
        pbap.setOnPreferenceClickListener(new PbapSwitchListener(this));

        root.findPreference(strings[2]).setOnPreferenceClickListener(
                new GroupsClickListener(this));

        // add handler for irmc switch
        Preference irmc = root.findPreference(strings[49]);
        if (((CheckBoxPreference) irmc).isChecked())
            startIrmcService();
        irmc.setOnPreferenceClickListener(new IrmcSwitchListener(this));

        root.findPreference(strings[38]).setOnPreferenceClickListener(
                new UrlClickListener(this));

        Preference plugin = root.findPreference(strings[21]);
        plugin.setOnPreferenceClickListener(new IntentClickListener(this));

        primaryPreference = root.findPreference(strings[12]);
        if (primaryPreference != null)
            primaryPreference.setOnPreferenceClickListener(new PrimaryClickListener(this));

        alternatePreference = root.findPreference(strings[44]);
        if (alternatePreference != null)
            alternatePreference.setOnPreferenceClickListener(new AlternateClickListener(this));

        // ensure that summary is up to date
        ListPreference charset = (ListPreference) root.findPreference(strings[28]);
        if (charset != null) {
        	charset.setSummary(charset.getEntry());
        	
        	charset.setOnPreferenceChangeListener(new ListSummaryChangeListener(this));
        }

        // prepare formatting of phone numbers
        ListPreference numberFormat = (ListPreference) root.findPreference(
                strings[31]);

        // prepare country selection
        EditTextPreference country = (EditTextPreference) root.findPreference(
                strings[18]);
        if (country != null) {
        	String text = country.getText();
        	// ensure a non-null value
        	if (text == null) {
    			text = getDeviceCountry(this);
    	    	country.setText(text);
        	}

        	setCountrySummary(country, country.getText());
       		country.setOnPreferenceChangeListener(
       				new UpperCaseChangeListener(
       						this,
       						country, numberFormat));
        }

        // initialize number format
        if(numberFormat != null) {
        	setNumberFormatSummary(numberFormat, getCountryCode(this),
        			numberFormat.getValue());
        	
        	numberFormat.setOnPreferenceChangeListener(new NumberFormatChangeListener(this, numberFormat));
        }

        Preference log = root.findPreference(strings[36]);
        log.setSummary(getString(R.string.summary_log,
        		getExternalFilesDir(null).getAbsolutePath()));
        log.setOnPreferenceClickListener(new LogClickListener(this));

        // configure battery optimization entry
        Preference battery = root.findPreference(strings[13]);
        PowerManager power = (PowerManager) getSystemService(strings[30]);
        boolean removeBattery = Build.VERSION.SDK_INT < 23
                || power.isIgnoringBatteryOptimizations(getPackageName());
        if (!removeBattery) {
            battery.setOnPreferenceClickListener(new BatteryClickListener(this));
            
            if (state != 0) {
            	cc.b(new cc[1]);
            	removeBattery = true;
            }
        }
        if (removeBattery) {
            // remove the menu entry
            PreferenceCategory category = (PreferenceCategory) root.findPreference(strings[35]);
            category.removePreference(battery);
        }

        updater = new MainUpdater(this, this);
		updater.start();
	}

	@Override
	protected void onResume() {
		super.onResume();

		int state = getState();

        PbapStatus pbap = ServiceHolder.getPbapService();
        pbap.addListener(strings[29], pbapListener);
        pbap.addListener(strings[48], pbapListener);

        ServiceState irmc = ServiceHolder.getIrmcService();
        irmc.addListener(strings[32], irmcListener);

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(strings[33]));

		PbapConfig config = PbapConfig.get(this);
		enabled = config.isLicensed();

		updatePbapSummary();
		updateIrmcSummary();

		PreferenceScreen screen = getPreferenceScreen();
		CheckBoxPreference log = (CheckBoxPreference) screen.findPreference(strings[9]);
		log.setChecked(processRunner.isActive());

        try {
            getPackageManager().getApplicationInfo(strings[10], PackageManager.GET_META_DATA);

            // show trial dialog
            showDialog(0);
        } catch (NameNotFoundException exc) {
	        // display selected groups
	        screen.findPreference(strings[5]).setSummary(
	        		getSelectedGroupNames());
	
	        // ensure status
	        PreferenceCategory category = (PreferenceCategory) getPreferenceScreen().
	        		findPreference(strings[0]);
	        boolean showPrimary = !isPackageInstalled(strings[8]);
	        if (!showPrimary) {
	        	// remove the primary entry and possibly show the alternate one
	        	Preference primaryPref = category.findPreference(strings[41]);
	        	if (primaryPref != null)
	        		category.removePreference(primaryPreference);
                if (category.findPreference(strings[1]) == null)
                    category.addPreference(alternatePreference);

                if (!updater.isStarted()) {
                    updater.start();

                    showPrimary = state == 0;
                }
			}
	        if (showPrimary) {
	            // show the primary entry and hide the alternate one
	            Preference primaryPref = category.findPreference(strings[41]);
	            if (primaryPref == null)
	                category.addPreference(primaryPreference);

	            if (category.findPreference(strings[1]) != null)
	                category.removePreference(alternatePreference);
			}

            showPrivacyDialog();
        }
    }

    private void setCountrySummary(
    		EditTextPreference preference,
    		String countryCode) {
    	try {
    		// read default language!
    		Locale locale = new Locale(
    				Locale.getDefault().getLanguage(),
    				countryCode);
    		countryCode += strings[22] + locale.getDisplayCountry();
    	} catch(Exception exc) {
    		Log.e(strings[24],
    				strings[6] + countryCode,
    				exc);
    	}

    	String summaryText = countryCode;
        preference.setSummary(summaryText);
    }

	/**
     * update number format preference with formatted example numbers
     */
    private void setNumberFormatSummary(
    		ListPreference preference,
    		String countryIsoCode,
    		String selectedFormat) {
    	String[] formatValues = getResources().getStringArray(R.array.values_number_format);
    	String[] formatEntries = getResources().getStringArray(R.array.entries_number_format);

    	int state = getState();
        // iterate entries and append formatted example number
    	PhoneNumberUtil util = PhoneNumberUtil.getInstance();
    	PhoneNumber exampleNumber = util.getExampleNumberForType(
    			countryIsoCode,
				PhoneNumberType.FIXED_LINE_OR_MOBILE);
    	if(exampleNumber != null) {
	    	for(int i = 1; i < formatEntries.length; i++) {
	    		PhoneNumberFormat format = PhoneNumberFormat.valueOf(formatValues[i]);
	    		formatEntries[i] += "\n" + util.format(exampleNumber, format);

	    		if (state == 0)
	    			break;
	    	}
    	}

    	// get selected entry
    	int optionIndex = Arrays.asList(formatValues).indexOf(
    			selectedFormat);

    	preference.setSummary(formatEntries[optionIndex < 0 ? 0 : optionIndex]);
    	preference.setEntries(formatEntries);
    }

    private boolean isPackageInstalled(String name) {
    	PackageManager manager = getPackageManager();
    	try {
    		manager.getPackageInfo(name, PackageManager.GET_ACTIVITIES);
    	} catch (NameNotFoundException err) {
    		return false;
    	}

    	return true;
    }

    public static String getDeviceCountry(Context context) {
    	String countryCode = null;
    	try {
    		TelephonyManager telephonyManager =
    				(TelephonyManager) context.getSystemService(
    						strings[25]);

    		countryCode = telephonyManager.getSimCountryIso();
    	} catch (Exception exc) {
    		Log.e(strings[39], strings[20], exc);
    	}

    	// fall-back to locale
    	if (countryCode == null || countryCode.length() == 0)
    		countryCode = context.getResources().getConfiguration().locale.getCountry();

    	return countryCode;
    }

    public static String getCountryCode(Context context) {
    	SharedPreferences store = PreferenceManager.getDefaultSharedPreferences(context);
    	return store.getString(strings[4],
    			getDeviceCountry(context)).toUpperCase(Locale.US);
    }
    
    private boolean hasBluetoothPermission() {
    	return PermissionCompat.checkSelfPermission(
    			this,
    			strings[7]) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean requestBluetoothPermissions(final int requestCode) {
    	if (!hasBluetoothPermission()) {
    		PermissionCompat.requestPermissions(
    				this,
    				new String[]{
    						strings[23],
    						strings[46]},
    				requestCode);

    		return false;
    	}
    					
    	return true;
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults){
    	int state = getInvertedState();
    	
        switch (requestCode) {
			case 4001:
				if (hasBluetoothPermission()) {
					// start pending services
					if (pbapPending) {
						startPbapService();
						pbapPending = false;
					}

					if (!irmcPending)
						break;

					startIrmcService();
					irmcPending = false;

					if (state == 0)
						break;
				}

				// permission denied - update preferences
				if (permissions.length > 0) {
					// disable checkboxes
					PreferenceScreen root = getPreferenceScreen();
					CheckBoxPreference pbap = (CheckBoxPreference) root.findPreference(
							strings[45]);
					pbap.setChecked(false);

					CheckBoxPreference irmc = (CheckBoxPreference) root.findPreference(
							strings[42]);
					irmc.setChecked(false);
				}
				break;
        }
    }

    @Override
    protected void onPause() {
    	super.onPause();

    	PbapStatus pbap = ServiceHolder.getPbapService();

    	pbap.removeListener(strings[29], pbapListener);
		pbap.removeListener(strings[48], pbapListener);

		ServiceState irmc = ServiceHolder.getIrmcService();
		irmc.removeListener(strings[32], irmcListener);

		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();

		updater.stop();
	}

	private void showPrivacyDialog() {
		if (!isPackageInstalled(strings[16])) {
			final SharedPreferences store = PreferenceManager.getDefaultSharedPreferences(
				this);
			if (store.getBoolean(strings[47], true)) {
				View view = LayoutInflater.from(this).inflate(
						R.layout.clinfo,
						null);

				WebView web = (WebView) view.findViewById(R.id.web);
				web.getSettings().setJavaScriptEnabled(true);
				web.setWebViewClient(new PrivacyWebViewClient(this));

				final CheckBox check = (CheckBox) view.findViewById(R.id.check);

				web.loadUrl(strings[26] + getText(R.string.lang) + strings[17]);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setView(view).
					setPositiveButton(android.R.string.ok, new PrivacyDialogListener(this, store, check)).
					show();
			}
		}
	}

	@Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;

	    switch (id) {
		    case 0:
			    dialog = new AlertDialog.Builder(this).
				    setTitle(R.string.dlg_trial_title).
				    setMessage(R.string.dlg_trial_text).
				    setPositiveButton(android.R.string.yes, new TrialDialogListener(
						    this)).
				    create();
			    break;
	    }

    	return dialog;
    }

    /**
     * builds the summary listing the selected groups
     */
    @SuppressLint("InlinedApi")
    private String getSelectedGroupNames() {
		int state = getState();
		GroupLoader loader = new GroupLoader(this);

		// recover allowed groups to a string
		if(loader.isAllGroups())
			return (String) getText(R.string.title_all_groups);

		try {
			List<Long> selected = loader.loadGroupIds();
			List<GroupEntry> groups = GroupQuery.query(
				getContentResolver());

			StringBuilder builder = new StringBuilder();
			for(Long groupId: selected) {
				for(GroupEntry entry: groups) {
					if (entry.getId() == groupId) {
						if(builder.length() > 0)
							builder.append("\n");
	
						String name = entry.getName();
						if(name == null)
							name = entry.getFallbackName();
	
						builder.append(strings[37] + name +
								strings[40] + entry.getDescription() + "");
					}

					if (state == 0)
						break;
				}

				if (state == 0)
					break;
			}

			return builder.toString();
		} catch (SecurityException exc) {
			Log.e(strings[24], strings[27], exc);
			return strings[43];
		}
    }

    private void startPbapService() {
		int state = getState();
		if(!enabled)
    		return;

		if(requestBluetoothPermissions(4001)) {
            BluetoothPbapService.launch(this, BluetoothPbapService.class);

            if (state != 0)
                return;
        }
		pbapPending = true;
    }

    private void startIrmcService() {
        int state = getInvertedState();
        if(!enabled)
            return;

        if(requestBluetoothPermissions(4001)) {
            BluetoothIrMCService.launch(this, BluetoothIrMCService.class);

            if (state == 0)
                return;
        }
		irmcPending = true;
    }

    private void updatePbapSummary() {
        int state = getState();
        Preference pbap = getPreferenceScreen().findPreference(strings[3]);

        if (enabled) {
            PbapStatus status = ServiceHolder.getPbapService();
            pbap.setSummary(status.getMessage(this));

            if (state != 0)
                return;
        }
        pbap.setSummary(getString(R.string.view_not_licensed));
    }

    private void updateIrmcSummary() {
        int state = getInvertedState();
        Preference irmc = getPreferenceScreen().findPreference(strings[14]);

        if(enabled) {
            ServiceState status = ServiceHolder.getIrmcService();
            irmc.setSummary(status.getMessage(this));

            if (state == 0)
                return;
		}
        irmc.setSummary(getString(R.string.view_not_licensed));
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch(item.getItemId()) {
			case R.id.info:
				WebView web = (WebView) LayoutInflater.from(this).inflate(
						R.layout.info,
						null);

				web.getSettings().setJavaScriptEnabled(true);
				web.setWebViewClient(new InfoWebViewClient(this));
				web.loadUrl(strings[11]);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setView(web).
						setPositiveButton(android.R.string.ok, null).
						show();

				result = true;
				break;
		}

		return result;
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.option_menu, menu);

    	return true;
    }

    private String getVersionName() {
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (NameNotFoundException exc) {
        }
        return version;
    }

    // accessors for the listener classes of this package
    static Intent setPluginIntent(MainActivity activity, Intent intent) {
        activity.pluginIntent = intent;
        return intent;
    }

    static Intent getPluginIntent(MainActivity activity) {
        return activity.pluginIntent;
    }

    static void requestPbapStart(MainActivity activity) {
        activity.startPbapService();
    }

    static void requestIrmcStart(MainActivity activity) {
        activity.startIrmcService();
    }

    static void applyCountrySummary(MainActivity activity, EditTextPreference preference, String countryCode) {
        activity.setCountrySummary(preference, countryCode);
    }

    static void applyNumberFormatSummary(MainActivity activity, ListPreference preference,
            String countryIsoCode, String selectedFormat) {
        activity.setNumberFormatSummary(preference, countryIsoCode, selectedFormat);
    }

    static boolean setEnabled(MainActivity activity, boolean enabled) {
        activity.enabled = enabled;
        return enabled;
    }

    static boolean isEnabled(MainActivity activity) {
        return activity.enabled;
    }

    static String readVersionName(MainActivity activity) {
        return activity.getVersionName();
    }

    static Preference getAlternatePreference(MainActivity activity) {
        return activity.alternatePreference;
    }

    static void refreshPbapSummary(MainActivity activity) {
        activity.updatePbapSummary();
    }

    static void refreshIrmcSummary(MainActivity activity) {
        activity.updateIrmcSummary();
    }

    static ProcessRunner getProcessRunner() {
        return processRunner;
    }

    public static void setState(int state) {
        flowState = state;
    }

    public static int getState() {
        return flowState;
    }

    public static int getInvertedState() {
        return getState() == 0 ? 73 : 0;
    }
}

/*
 * Answers feature questions from the build's App.APP_MODE and App limits, from Modules activation
 * state, and in a few checks from DataSingleton's current user or batch. Each check is a static
 * test run fresh on every call, so results follow module activation and user changes at once.
 * Several checks build on others, such as showTestResults on showStepActivity and getMaxChecklists
 * on hasQuickSend and hasBatchSend.
 */
package com.belrinex.BioRes.utils;

import com.belrinex.BioRes.App;
import com.belrinex.BioRes.activity.BaseActivity;
import com.belrinex.BioRes.model.DataSingleton;

public class Features {
	   
	public static boolean hasBuyDBs() {
		return !DataUtility.arrayContains(App.APP_MODE,
				new byte[] { 9, 10, 11 });
	}

	public static boolean isAnimalApp() {
		return DataUtility.arrayContains(App.APP_MODE, new byte[] {
												4, 5, 6, 7, 13 });
	}

	/**
	 * Animal modes, and modes 19 and above, allow an empty last name.
	 */
	public static boolean isLastNameOptional() {
		return isAnimalApp() || supportsUserTypes();
	}
	
	public static boolean supportsUserTypes() {
		return App.APP_MODE >= 19;
	}

	public static boolean hasUserSelection() {
		return App.MAX_USERS > 0;
	}

	public static boolean canEditUsers() {
		return Modules.clientManagement.isActivated() || Modules.powerPack.isActivated();
	}

	public static boolean hasQuickTest() {
		return App.quickTestID > 0;
	}

	public static boolean hasObjectTest() {
		return App.APP_MODE == 3 || App.APP_MODE == 8;
	}

	public static boolean hasManualSendingAndChecklist() {
		return !DataUtility.arrayContains(App.APP_MODE, new byte[] {
														9, 10, 11, 12 });
	}
	
	public static boolean hasMonochromeSending() {
		return App.APP_MODE >= 19 || Modules.powerPack.isActivated();
	}

	public static boolean hasAdditionalWebviews() {
		return App.APP_MODE == 11;
	}

	public static boolean hasTestObjectUser() {
		return App.APP_MODE >= 14 && App.APP_MODE != 18;
	}

	/**
	 * Hidden in mode 9, and whenever currentBatch is not -1.
	 */
	public static boolean showStepActivity() {
		return App.APP_MODE != 9 && DataSingleton.get().currentBatch == -1;
	}
	
	public static boolean hasDBSearch() {
		return App.APP_MODE >= 14 && App.APP_MODE != 18;
	}

	public static boolean hasRes4eachDB() {
		return Modules.clientManagement.isActivated();
	}

	public static boolean hasNoExtraText() {
		return DataUtility.arrayContains(App.APP_MODE, new byte[] { 9, 11 });
	}
	
	public static boolean hasNoDBSelection() {
		return DataUtility.arrayContains(App.APP_MODE, new byte[] { 10, 11 });
	}

	public static boolean showTestResults(BaseActivity activity) {
		return showStepActivity() && !activity.isSpecialTest();
	}
	
	public static boolean hasSending() {
		return !DataUtility.arrayContains(App.APP_MODE, new byte[] { 12, 11 });
	}
	
	public static boolean logTestResults() {
		return App.APP_MODE != 9;
	}
	
	public static boolean logTestDBs() {
		return App.APP_MODE != 9 && !hasNoDBSelection();
	}

	public static boolean canSkipExtraText() {
		return !hasNoExtraText();
	}

	public static boolean hasSendToPerson() {
		return App.APP_MODE != 8;
	}
	
	public static boolean hasAdvancedActionbar() {
		return isLandscape();
	}

	/**
	 * Client management counts here whether it is activated or usable with credits.
	 */
	public static boolean hasExtendedLog() {
		return Modules.clientManagement.isActivated() || Modules.clientManagement.useCredits();
	}
	
	public static boolean isLandscape() {
		return DataUtility.arrayContains(App.APP_MODE, new byte[] {
			13, 18, 19, 20 });
	}
	
	public static boolean hasManualWaveLength() {
		return App.APP_MODE == 17;
	}
	
	public static boolean needsConfirmationPopup() {
		// Requires mode 20 or client management, and also a current user whose ID is above -1.
		return (App.APP_MODE == 20 || Modules.clientManagement.isActivated() || Modules.clientManagement.useCredits()) && DataSingleton.get().currentUser.getID() > -1;
	}
	
	/**
	 * Percentage settings and percentage dots are split by mode: with display options active,
	 * modes 18 to 20 get settings and every other mode gets dots.
	 */
	public static boolean hasPercentageSettings() {
		return DataUtility.arrayContains(App.APP_MODE, new byte[] {
			18, 19, 20 }) && showPercentage();
	}

	public static boolean showPercentage() {
		return Modules.displayOptions.isActivated();
	}

	public static boolean showPercentageDots() {
		return !DataUtility.arrayContains(App.APP_MODE, new byte[] {
		  													18, 19, 20 })
			   && showPercentage();
	}

	public static boolean hasSendSchedule() {
		return Modules.clientManagement.isActivated() && (Modules.send.isActivated() || Modules.send.useCredits());
	}

	public static boolean isSendScheduleSupported() {
		return Modules.clientManagement.isSupported() && Modules.send.isSupported();
	}
	
	public static boolean logUnscheduledJobs() {
		return hasSendSchedule();
	}

	public static boolean canSetScheduleTimes() {
		return (Modules.send.isActivated() || Modules.send.useCredits()) && Modules.clientManagement.isActivated();
	}

	public static boolean hasUserGroups() {
		return App.APP_MODE >= 18;
	}
	
	public static boolean hasQuickSend() {
		return Modules.powerPack.isActivated();
	}
	
	public static boolean hasSerialTest() {
		return Modules.powerPack.isActivated();
	}
	
	public static boolean hasFixedCheckListNames() {
		return hasQuickSend();
	}
	
	/**
	 * Modes 19 and 20 get 7 checklists. Elsewhere the base is 1, or 2 with quick send, plus one
	 * for batch send unless the current user's ID is -1 or below. For example, an active power
	 * pack and a user with ID 5 give 3.
	 */
	public static byte getMaxChecklists() {
		byte maxCL;
		
		switch (App.APP_MODE) {
		case 19:
		case 20:
			maxCL = 7;
			break;
		default:
			maxCL = 1;
			if (hasQuickSend())
				maxCL = 2;
			
			if (hasBatchSend() && (DataSingleton.get().currentUser == null || DataSingleton.get().currentUser.getID() > -1)) {
				maxCL++;
			}
			break;
		}
		
		return maxCL;
	}
	
	public static boolean hasBatchSend() {
		return Modules.powerPack.isActivated();
	}
	
	public static boolean hasFullPicManagement() {
		return 20 == App.APP_MODE
				|| 19 == App.APP_MODE;
	}
	
	/**
	 * Unlike hasFullPicManagement, the power pack also enables this in any mode.
	 */
	public static boolean hasPicManagement() {
		return 20 == App.APP_MODE
				|| 19 == App.APP_MODE 
				|| Modules.powerPack.isActivated();
	}
}

/*
 * Decides when to speak turn and camera prompts while navigating, using only static state shared
 * across calls. updateSpeedLimitState resets or sets the flags and picks a pending camera;
 * onNavigationState calls it on entering state 3. checkSpeedNotifications then chooses among
 * final, mid and long prompts by comparing adjusted distances to thresholds. The navigation field
 * must be set before any call.
 */
package se.pridatra.core;

import se.pridatra.model.Waypoint;
import se.pridatra.speech.DriveRoute;
import se.pridatra.speech.RouteInstruction;
import se.pridatra.speech.TurnInstruction;
import se.pridatra.support.Services;

public class SpeechNotifier
{
	public static NavigationService navigation;

	/**
	 * These flags act as a ladder. The long prompt needs approachingLimit false, the mid prompt
	 * needs overLimit false, and the final prompt needs alreadyNotified false. Each prompt sets
	 * the flags that block itself and the earlier tiers.
	 */
	private static boolean approachingLimit;
	private static boolean overLimit;

	private static boolean alreadyNotified;
	private static String lastMessage;
	private static int previousStatus = 2;
	private static TurnInstruction pendingCamera;
	
	public static TurnInstruction getActiveCamera()
	{
		return !navigation.isPedestrian() ? navigation.getNextInstruction() : null;
	}
	
	public static TurnInstruction getPendingCamera()
	{
		// A pending camera is reported only while overLimit is true.
		return pendingCamera == null || !overLimit ? null : pendingCamera;
	}
	
	/**
	 * When distance exceeds speedLimit, only the final prompt stays blocked. Otherwise every tier
	 * is re-armed, except that the long tier is pre-blocked when the main instruction before the
	 * current one has a type below 71. onNavigationState passes 0 and 1, which always takes the
	 * reset branch.
	 */
	public static void updateSpeedLimitState(int distance, int speedLimit)
	{
		if (distance > speedLimit)
		{
			overLimit = true;
			alreadyNotified = true;
		}
		else
		{
			overLimit = false;
			alreadyNotified = false;
			
			int currentIndex = navigation.getSectionIndex();
			DriveRoute route = navigation.getRoute();
			RouteInstruction nextNext = route.getMain(route.findMainIndex(currentIndex) - 1);
			approachingLimit = nextNext.type < 71;
		}

		// On a walking route the long and mid prompts are suppressed.
		if (navigation.isPedestrian())
		{
			overLimit = true;
			approachingLimit = true;
		}
		pendingCamera = null;
		TurnInstruction instruction = navigation.getUpcomingCamera();
		if (instruction != null)
		{
			if (isWithinWarningRange(instruction, navigation.getCameraDistance()))
			{
				pendingCamera = instruction;
			}
		}
	}
	
	public static void checkSpeedNotifications()
	{
		Waypoint lastPosition = AppCore.getInstance().mapController.getLastPosition();
		int mode = navigation.getState();
		boolean muted = navigation.speechMuted;
		Sound utils = AppCore.getInstance().dataStore;

		// When the status turns to 2 from anything but 3, during state 2, 3 or 4, queued speech is
		// cleared unless the player is busy. previousStatus follows every change.
		if (previousStatus != lastPosition.status)
		{
			if (lastPosition.status == 2)
			{
				if (previousStatus != 3)
				{
					if (mode == 4 ||
						mode == 2 ||
						mode == 3)
					{
						if (!Services.player.isPlaying())
						{
							navigation.speechQueue.clearQueue();
						}
					}
				}
			}
			previousStatus = lastPosition.status;
		}

		// The first test adds nothing, so this runs only in state 3.
		if (mode != 4 && mode == 3)
		{
			float realDistance = navigation.getDistanceToNext();

			TurnInstruction camera = navigation.getNextInstruction();
			if (camera == null)
			{
				return;
			}
			float speed = navigation.getSpeed();
			float timeDiff = AppCore.getInstance().settings.getInt("configSpeechTimeDiff");
			
			// For example, speed 50 with a timeDiff setting of 20 gives 50 * 20 / 100 = 10, which
			// is multiplied by each sound length below.
			float timeDiffDistance = (speed*timeDiff)/100;
			
			float speedWarningRealDistance = getFinalWarningDistance(realDistance, speed, timeDiffDistance, camera);  // if inside distance, we should state speed warning
			float speedLimitRealDistance = getMidWarningDistance(realDistance, speed, timeDiffDistance, camera);
			float speedLimitNotification = getLongWarningDistance(realDistance, timeDiffDistance, camera);
			int distance = Services.mathUtil.roundToInt(speedWarningRealDistance);
			int notificationDistance = Services.mathUtil.roundToInt(speedLimitRealDistance);
			int longNotificationDistance = Services.mathUtil.roundToInt(speedLimitNotification);
			// The tiers are exclusive and checked nearest first, and each helper returns -1
			// outside its window. A final prompt also sets every flag, so nothing more is spoken
			// until updateSpeedLimitState re-arms them.
			if (distance != -1)
			{
				if (!alreadyNotified)
				{
					if (camera != null && camera.baseType() != 44 && camera.isNotExit())
					{
						if (!muted)
						{
							if (pendingCamera != null && pendingCamera.baseType() != 44)
							{
								utils.playInstructionPair(camera, pendingCamera);
							}
							else if (camera.isTurnable() || !overLimit)
							{
								utils.playInstructionIfAllowed(camera);
							}
						}
					}
					approachingLimit = true;
					alreadyNotified = true;
					overLimit = true;
				}
			}
			else if (notificationDistance != -1 && !overLimit)
			{
				if (camera.isNotExit() && !muted)
				{
					Services.logger.info("Notification " + notificationDistance + " real " + realDistance);
					if (pendingCamera != null && pendingCamera.baseType() != 44)
					{
						utils.playInstructionWithNext(camera, notificationDistance, pendingCamera);
					}
					else
					{
						utils.playInstruction(camera, notificationDistance);
					}
				}
				approachingLimit = true;
				overLimit = true;
			}
			else if (longNotificationDistance != -1)
			{
				if (!approachingLimit)
				{
					approachingLimit = true;
					if (camera.isNotExit() && !muted)
					{
						utils.playInstruction(camera, longNotificationDistance);
					}
				}
			}
		}
	}

	public static void onNavigationState(int state)
	{
		if (state == 3)
		{
			updateSpeedLimitState(0, 1);
		}
	}

	/**
	 * Ramps pair within 200 and base type 32 within 150. Any other or null instruction pairs
	 * within 80.
	 */
	private static boolean isWithinWarningRange(TurnInstruction instruction, float dist)
	{
		// No instruction is paired on a walking route.
		if (navigation.isPedestrian())
		{
			return false;
		}
		if (instruction != null)
		{
			if (instruction.isRamp())
			{
				return dist < 200;
			}
			else if (instruction.baseType() == 32)
			{
				return dist < 150;
			}
		}
		return dist < 80;
	}
	
	private static float getLongWarningDistance(float realDistance, float timeDiffDistance, TurnInstruction instruction)
	{
		// The distance is reduced by the long sound length times timeDiffDistance, so the prompt
		// finishes near the band.
		float notificationRealDistance = realDistance - AppCore.getInstance().dataStore.getSoundLength(instruction, true, false) * timeDiffDistance;
		
		if (Settings.getInstance().isImperialUnits())
		{
			// For example, 1620 gives 1094 * 1620 / 1000 = 1772.28 yards, inside the imperial
			// band, but in metric it misses both bands and returns -1.
			float yards = 1094 * notificationRealDistance / 1000;   // meters to yards
			if (yards >= 1760 && yards < 1860)       // ~1 mile
			{
				return notificationRealDistance;
			}
		}
		else
		{
			if (notificationRealDistance >= 1500 && notificationRealDistance < 1600)      // ~1.5 km
			{
				return notificationRealDistance;
			}
			else if (notificationRealDistance >= 1000 && notificationRealDistance < 1100)      // ~1.0 km
			{
				return notificationRealDistance;
			}
		}
		
		return -1;
	}
	
	private static float getMidWarningDistance(float realDistance, float speed, float timeDiffDistance, TurnInstruction instruction)
	{
		int duration = AppCore.getInstance().dataStore.getSoundLength(instruction, true, false);
		// When a camera is pending, its sound length replaces the instruction's.
		float speedLimitRealDistance = realDistance-(pendingCamera != null ? AppCore.getInstance().dataStore.getSoundLength(pendingCamera, false, true) : duration) * timeDiffDistance;
		if (speedLimitRealDistance < 700)  // less than 700m away
		{
			// For example, at speed 50 the limit is 50 * 45 + 1000 = 3250, so a distance of 325 or
			// less qualifies.
			if (10*speedLimitRealDistance <= speed*45+1000)
			{
				return speedLimitRealDistance;
			}
		}
		
		return -1;
	}

	private static float getFinalWarningDistance(float realDistance, float speed, float timeDiffDistance, TurnInstruction instruction)
	{
		int duration = AppCore.getInstance().dataStore.getSoundLength(instruction, false, false);
		float speedWarningRealDistance = realDistance-(pendingCamera != null ? AppCore.getInstance().dataStore.getSoundLength(pendingCamera, false, true) : duration) * timeDiffDistance;

		if (speedWarningRealDistance < 100)  // less than 100m away
		{
			// Example: at speed 50, (200+100)/10 = 30 m. This is halved on a walking route.
			float distance = speed*4+100;
			// For example, at speed 5 the limit becomes (20 + 100) / 2 = 60, so only 6 or less
			// qualifies.
			if (navigation.isPedestrian())
			{
				distance /= 2;
			}
			if (10*speedWarningRealDistance <= distance)
			{
				return speedWarningRealDistance;
			}
		}
		
		return -1;
	}
	
	public static Waypoint getCurrentPosition()
	{
		return navigation.getCurrentPosition();
	}
}

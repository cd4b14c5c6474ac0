/*
 * Keeps the current position for the core and feeds it onward. Positions arrive through onState or
 * updatePosition, and also through the setters for stored and cell positions. An update may be
 * replaced by a point interpolated along the active route. It then counts toward track statistics
 * and an optional recorded track, is persisted to block 2 of the store at most once per
 * SAVE_DELAY, and is passed to navigation, map data, the speed warning check, the data miner and
 * the listener. positionOrigin records where the position came from, and a DriveThread can be
 * started with this manager as its DriveSource.
 */
package se.pridatra.core;

import java.io.IOException;

import se.pridatra.model.RecordedTrack;
import se.pridatra.model.Waypoint;
import se.pridatra.speech.DriveRoute;
import se.pridatra.speech.DriveSource;
import se.pridatra.speech.DriveThread;
import se.pridatra.speech.Point;
import se.pridatra.speech.RouteInstruction;
import se.pridatra.support.Services;
import se.pridatra.util.PersistenceStore;
import se.pridatra.util.Warning;

public class GpsManager implements DriveSource
{
	/**
	 * Set to 1 by markInitialOrigin, 2 by setCellPosition and 3 by any valid update;
	 * setLastPositionWithOrigin may set any value. Origins 0 and 1 count as unconfirmed in
	 * hasConfirmedPosition.
	 */
	public int positionOrigin = 0;

	/**
	 * Minimum gap in milliseconds between throttled writes in updatePosition; 20 * 1000 = 20000.
	 * The two setters write without this check and do not move lastSaveTime.
	 */
	private static final int SAVE_DELAY = 20 * 1000;

	/**
	 * Last known position
	 */
	public Waypoint lastPosition = null;
	private long lastSaveTime = 0;
	
	/**
	 * Timestamp of the last accepted position fix
	 */
	public long lastCellFixTime = 0;

	/**
	 * Timestamp for the last position update message
	 */
	public long lastUpdateTime = 0;

	/** Timestamp of the most recent interpolated position */
	private long lastGpsFixTime = 0;

	/** Number of consecutive updates that reused the last position */
	private int gpsFixCount = 0;
	
	/**
	 * Background task that drives positions along the active route
	 */
	protected DriveThread lookaheadTask = null;
	
	private RecordedTrack session = null;
	
	/**
	 * Currently active speed warning
	 */
	private Warning currentSpeedWarning = null;

	/**
	 * The position is loaded here, so lastPosition is never null after construction;
	 * startLookahead and the setters read its status without a null check.
	 */
	public GpsManager()
	{
		loadLastPosition();
	}
	
	public Waypoint getLastPosition()
	{
		return lastPosition;
	}
	
	public long getTimeSinceGpsFix()
	{
		return System.currentTimeMillis() - lastGpsFixTime;
	}
	
	/**
	 * For example, a stored setting of 1234567 becomes 12.34567. Status 2 is set on this fallback
	 * only; a position read from the store keeps its own status.
	 */
	public void loadLastPosition()
	{
		final AppCore.PropertyStore settings = AppCore.getInstance().settings;
		lastPosition = new Waypoint(settings.getInt("configDefaultLat") / 100000.0f, settings.getInt("configDefaultLon") / 100000.0f, 0);
		lastPosition.status = 2;
		try
		{
			byte[] data = PersistenceStore.readBlock(2);
			if (data != null)
			{
				lastPosition = new Waypoint(data);
			}
			// Only reached when the read does not throw, so a failing read leaves lastSaveTime at
			// 0 and the first eligible update is saved at once.
			lastSaveTime = System.currentTimeMillis();
		}
		catch (Exception e)
		{
			// Ignore
		}
		Services.logger.debug("GpsManager last postion loaded: " + lastPosition);	
	}

	public void updatePosition(Waypoint position, String from, String to, boolean updateOnly, int bearing)
	{
		float speed = position.speed;
		long now = System.currentTimeMillis();
		
		// Counters change only while a recording is running: status 1 counts as a fix, and status
		// 0 counts as stale once its age reaches 100.
		if (session != null && session.isRecording())
		{
			// Statistics
			if (position.status == 1)
			{
				session.fixCount++;
			}
			else if (position.status == 0)
			{
				if (position.age >= 100)
				{
					session.staleCount++;
				}
			}
		}

		if (position.isValid())
		{
			positionOrigin = 3;
		}

		// For status 1 the route-based estimate takes over when the route is near a junction; the
		// estimate carries status 4, so the reuse branch below is skipped.
		if (position.status == 1)
		{
			// The step is the time since the previous update, taken before lastUpdateTime is moved
			// forward below.
			final Waypoint interpolatedPosition = interpolatePosition(now - lastUpdateTime);
			if (interpolatedPosition != null)
			{
				interpolatedPosition.resetTimestamp();
				lastGpsFixTime = interpolatedPosition.timestamp;
				position = interpolatedPosition;
			}
		}

		lastUpdateTime = now;
		
		// A status 1 update without an estimate drops the incoming point and reuses the previous
		// position object with its status set to 1; status 0 resets the reuse counter.
		if (position.status == 1)
		{
			gpsFixCount++;
			position = lastPosition;
			position.status = 1;
		}
		else if (position.status == 0)
		{
			gpsFixCount = 0;
		}
		
		if (bearing != -1)
		{
			// The bearing argument overrides the heading only on a pedestrian route, and onState
			// passes -1 so it never applies there.
			if (position.status == 0 || position.status == 4 || position.status == 1)
			{
				if (AppCore.getInstance().navigation != null && AppCore.getInstance().navigation.isPedestrian())
				{
					position.heading = bearing;
				}
			}
		}
		
		if (position.status == 0 || position.status == 4)
		{
			// Speeds outside 0 up to but excluding 300000 skip recording and saving, but the
			// position is still accepted below.
			if ((speed >= 0.0f) && (speed < 300000.0f))
			{
				// This is a reference comparison, so a reused lastPosition never counts as a
				// change.
				boolean changed = (position != lastPosition);
				if (changed)
				{
					if (session != null && session.isRecording() && !session.autoStop)
					{
						session.addSample(lastPosition, position);
					}

					if (position.status == 0)
					{
						lastCellFixTime = now;
						// Only status 0 positions are saved. With SAVE_DELAY at 20000, an update
						// 25000 ms after the last save writes, and one 5000 ms after it does not.
						if (now > lastSaveTime + SAVE_DELAY)
						{
							lastSaveTime = now;
							try
							{
								PersistenceStore.writeBlock(2, position.toBytes(), false);
							}
							catch (IOException e)
							{
								Services.logger.error("parseString", e);
							}
						}
					}
				}
			}
		}
		Waypoint oldPosition = lastPosition;
		lastPosition = position;
		// With updateOnly the position is stored but no consumer is told; onState always passes
		// false.
		if (!updateOnly)
		{
			AppCore.getInstance().navigation.updatePosition(lastPosition);
			AppCore.getInstance().mapData.updatePosition(lastPosition);
			updateSpeedWarning(lastPosition);

			AppCore.getInstance().dataMiner.recordMovement(oldPosition, lastPosition, now);
			AppCore.getInstance().dataMiner.flush();

			final CoreListener listener = AppCore.getInstance().getListener();
			listener.onPosition(lastPosition);
		}
	}
	
	/**
	 * A non-null warning is loaded into the player on every update while it lasts. The player is
	 * paused only on the first update after a warning ends, because currentSpeedWarning is null
	 * from then on.
	 */
	private void updateSpeedWarning(Waypoint position)
	{
		NavigationService navigation = AppCore.getInstance().navigation;
		int location = AppCore.getInstance().mapData.getRoadClass(position);
		Warning newWarning = AppCore.getInstance().clock.computeWarning(position, location, navigation.getVehicleProfile());
		if (newWarning != null)
		{
			Services.logger.info("showSpeedWarning " + newWarning);
			Services.player.load(newWarning);
		}
		else
		{
			if (currentSpeedWarning != null)
			{
				Services.logger.info("hideSpeedWarning");
				Services.player.pause();
			}
		}

		currentSpeedWarning = newWarning;
	}

	/**
	 * Estimates the position along the active route when close to a steering instruction.
	 */
	private Waypoint interpolatePosition(long timeStep)
	{
		NavigationService navigation = AppCore.getInstance().navigation;
		if (navigation != null)
		{
			if (navigation.getState() == 3)
			{
				DriveRoute route = navigation.getRoute();
				int pointIndex = navigation.getPointIndex();
				final float distanceOffset = navigation.getDistanceOffset();

				Waypoint interpolatedPosition = null;

				Point lastPoint = route.getPoint(pointIndex);
				
				short mainIndex = lastPoint.instructionIndex;
				RouteInstruction nextInstruction = route.getMain(mainIndex);

				boolean closeToJunction = false;
				if (mainIndex > 0)
				{
					// previous instruction was a steering command
					short previous = route.getMain(mainIndex - 1).turnCode;
					if (previous == 1)
					{
						closeToJunction = true;
					}
				}
				if (!closeToJunction && nextInstruction.turnCode == 1)
				{
					float distanceToNext = nextInstruction.distance + distanceOffset - lastPoint.distance;
					if (distanceToNext < 70)
					{
						closeToJunction = true;
					}
				}

				if (closeToJunction)
				{
					int pointCount = route.getPointCount();
					// The speed is raised to at least 70. For example, a timeStep of 1000 at speed
					// 72 gives step 1000 * 72 / 3600 = 20; with distanceOffset 5 the countdown
					// starts at -15 and the loop walks forward.
					final float speed = Math.max(lastPosition.speed, 70);
					int step = (int) (timeStep * speed / 3600);
					float countdown = distanceOffset - step;
					// Moves forward over route points until the step is used up, stopping at the
					// last point.
					while (countdown < 0 && pointIndex < pointCount - 1)
					{
						pointIndex++;
						float previousDistance = lastPoint.distance;						
						lastPoint = route.getPoint(pointIndex);
						countdown += (int) (lastPoint.distance - previousDistance);
					}

					// The clamp applies only when the loop stopped at the last point; the estimate
					// then lands on that point.
					if (countdown < 0)
					{
						countdown = 0;
					}

					Point previousPoint = route.getPoint(pointIndex - 1);
					float dist = lastPoint.distance - previousPoint.distance;
					// The countdown left over is measured back from lastPoint. For example, dist
					// 40 and countdown 10 give factor 0.75, three quarters of the way from
					// previousPoint.
					float factor = (dist - countdown) / dist;
					interpolatedPosition = new Waypoint();
					interpolatedPosition.latitude = previousPoint.latitude + (lastPoint.latitude - previousPoint.latitude) * factor;
					interpolatedPosition.longitude = previousPoint.longitude + (lastPoint.longitude - previousPoint.longitude) * factor;
					interpolatedPosition.heading = previousPoint.positiveBearingTo(lastPoint);
					interpolatedPosition.speed = lastPosition.speed;
					interpolatedPosition.status = 4;
				}
				
				return interpolatedPosition;
			}
		}
		return null;
	}

	/**
	 * @return True if a track is being recorded
	 */
	public boolean isSessionActive()
	{
		return session != null && session.isRecording();
	}

	/**
	 * Any previous session is dropped first, so at most one RecordedTrack exists, and it starts
	 * from the current lastPosition.
	 */
	public void startSession(boolean lowAccuracy, int nextDestination)
	{
		stopSession();

		session = new RecordedTrack(lowAccuracy, lastPosition, nextDestination);
	}

	/**
	 * Stops the active recording; the session is discarded if too little distance was recorded
	 */
	public void updateSession(boolean learnDestination)
	{
		if (session != null)
		{
			session.stopRecording();
			if (learnDestination)
			{
				session.destination = AppCore.getInstance().navigation.getRoute().getLastRoute();
			}

			// Discard the traversal if there is very little data
			if (session.getDistance() < 70)
			{
				stopSession();
			}
		}
	}

	/**
	 * @return The current recorded session, or null
	 */
	public RecordedTrack getSession()
	{
		return session;
	}

	public void stopSession()
	{
		if (session != null)
		{
			session = null;
		}
	}

	/**
	 * A restart happens only when the position is the stored default (status 2), the lookahead is
	 * running, or the last update reused a fix (status 1). Statuses 0 and 4 leave things
	 * unchanged.
	 */
	public void startLookahead()
	{
		boolean fastRestart = lastPosition.status == 2 || isLookaheadActive();
		boolean allowRestart = fastRestart || lastPosition.status == 1;
		if (allowRestart)
		{
			DriveThread oldTask = lookaheadTask;
			if (oldTask != null)
			{
				oldTask.cancel(false);
				lookaheadTask = null;
			}
			NavigationService navigation = AppCore.getInstance().navigation;
			DriveRoute route = navigation.getRoute();
			int pointIndex = navigation.getPointIndex();
			float distanceOffset = navigation.getDistanceOffset();
			// The active route is shared with the new DriveThread, so guidance follows the simulated
			// positions. The old task is cancelled first so two drivers never run at once.
			lookaheadTask = new DriveThread(this, route, pointIndex, distanceOffset);
		}
	}

	public boolean isLookaheadActive()
	{
		return lookaheadTask != null && lookaheadTask.isRunning();
	}

	/**
	 * The reference is kept, so isLookaheadActive then depends only on whether the task still
	 * reports running.
	 */
	public void pauseLookahead()
	{
		if (lookaheadTask != null)
		{
			lookaheadTask.cancel(true);
		}
	}

	/**
	 * The given waypoint is stored as the new lastPosition and mutated. It is persisted with
	 * status 2, then its in-memory status is set back to the status the old position had.
	 */
	public void setLastPositionWithOrigin(Waypoint waypoint, int origin)
	{
		byte oldStatus = lastPosition.status;

		waypoint.status = 2;
		lastPosition = waypoint;
		positionOrigin = origin;
		try
		{
			PersistenceStore.writeBlock(2, lastPosition.toBytes(), false);
		}
		catch (IOException e)
		{
			Services.logger.error("setLastPostion", e);
		}
		lastPosition.status = oldStatus;
		Services.logger.debug("setLastPosition; lastPosition changed: " + lastPosition);
	}

	public boolean hasConfirmedPosition()
	{
		return positionOrigin != 0 && positionOrigin != 1;
	}

	/**
	 * The cell position is applied only while the current position is the stored default or a
	 * reused fix (status 2 or 1), and never when the origin is 4. It inherits that status and is
	 * persisted at once.
	 */
	public void setCellPosition(Waypoint cellPosition)
	{
		Services.logger.info("Cell position " + cellPosition);
		byte status = lastPosition.status;
		Services.logger.debug("setCellPosition; Cellposition: " + cellPosition + " oldStatus: " + (int) status + " positionOrigin " + positionOrigin);
		if ((status == 2 || status == 1) && positionOrigin != 4)
		{
			cellPosition.resetTimestamp();
			cellPosition.status = status;
			positionOrigin = 2;
			lastPosition = cellPosition;
			Services.logger.debug("setCellPosition; Last position set to cellId");
			try
			{
				PersistenceStore.writeBlock(2, lastPosition.toBytes(), false);
			}
			catch (IOException e)
			{
				Services.logger.error("setCellPosition", e);
			}
		}
	}

	public int getPositionOrigin()
	{
		return positionOrigin;
	}

	public void markInitialOrigin()
	{
		if (positionOrigin == 0)
		{
			positionOrigin = 1;
		}
	}

	@Override
	public void onState(Waypoint position)
	{
		updatePosition(position, null, null, false, -1);
	}

	@Override
	public int getSpeed()
	{
		return AppCore.getInstance().navigation.getSpeedKmh();
	}
}

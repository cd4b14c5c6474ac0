/*
 * Records the Activity class a result belongs to, optional target classes and an extras Bundle,
 * and passes them between components as a Parcelable. Classes are stored as ComponentName values
 * built from package name and full class name, and the match methods build the same form for
 * comparison. Each field is written with a Boolean presence flag in front of it so that null
 * fields survive the round trip, and readFromParcel reads flags and values in exactly the same
 * order.
 */
package se.pridatra.android.client.util;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class ResultReceiver implements Parcelable {

  private ComponentName activityComponent;
  private ComponentName[] targetComponents;
  private Bundle extras;

  public static final Parcelable.Creator<ResultReceiver> CREATOR = new Parcelable.Creator<ResultReceiver>() {
    public ResultReceiver createFromParcel(Parcel in) {
      return new ResultReceiver(in);
    }

    public ResultReceiver[] newArray(int size) {
      return new ResultReceiver[size];
    }
  };

  private ResultReceiver(Parcel in) {
    readFromParcel(in);
  }

  private ResultReceiver() {
  }

  /**
   * With no target classes, targetComponents stays null and matchesAny returns false for every
   * class.
   */
  public ResultReceiver(Activity activity, Class<?>... targetClasses) {
    this.activityComponent = toComponent(activity.getClass());
    if (targetClasses.length > 0) {
      this.targetComponents = new ComponentName[targetClasses.length];
      for (int i = 0; i < targetClasses.length; i++) {
        this.targetComponents[i] = toComponent(targetClasses[i]);
      }
    }
  }

  private void readFromParcel(Parcel in) {
    boolean hasActivityComponent = (Boolean) in.readValue(null);
    if (hasActivityComponent) {
      activityComponent = (ComponentName) in.readParcelable(null);
    }
    boolean hasTargetComponents = (Boolean) in.readValue(null);
    if (hasTargetComponents) {
      Parcelable[] pArray = in.readParcelableArray(null);
      targetComponents = new ComponentName[pArray.length];
      for (int i = 0; i < pArray.length; i++) {
        targetComponents[i] = (ComponentName) pArray[i];
      }
    }
    boolean hasExtras = (Boolean) in.readValue(null);
    if (hasExtras) {
      extras = in.readParcelable(null);
    }
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // A boxed Boolean written by writeValue comes back from readValue as a Boolean, which
    // readFromParcel casts.
    out.writeValue(activityComponent != null);
    if (activityComponent != null) {
      out.writeParcelable(activityComponent, flags);
    }
    out.writeValue(targetComponents != null);
    if (targetComponents != null) {
      out.writeParcelableArray(targetComponents, flags);
    }
    out.writeValue(extras != null);
    if (extras != null) {
      out.writeParcelable(extras, flags);
    }
  }

  /**
   * ComponentNames are copied with their own clone, while the array and the Bundle are copied
   * shallowly; activityComponent must not be null here, unlike the other two fields.
   */
  @Override
  protected Object clone() throws CloneNotSupportedException {
    ResultReceiver clone = new ResultReceiver();
    clone.activityComponent = activityComponent.clone();
    clone.targetComponents = targetComponents != null ? targetComponents.clone() : null;
    clone.extras = extras != null ? (Bundle) extras.clone() : null;
    return clone;
  }

  /**
   * Creates the Bundle lazily, so values put into the returned Bundle stay with this object and
   * are written to the parcel.
   */
  public Bundle getExtras() {
    if (extras == null) {
      extras = new Bundle();
    }
    return extras;
  }

  private ComponentName toComponent(Class<?> clazz) {
    return new ComponentName(clazz.getPackage().getName(), clazz.getName());
  }

  public boolean matches(Activity activity) {
    return matchesClass(activity.getClass());
  }

  public boolean matchesClass(Class<?> clazz) {
    ComponentName component = new ComponentName(clazz.getPackage().getName(), clazz.getName());
    // Matches only the exact class, because both the package name and the class name must be
    // equal; a subclass does not match.
    return (component.compareTo(activityComponent) == 0);
  }

  public boolean matchesAny(Class<?> clazz) {
    if (targetComponents != null) {
      ComponentName component = new ComponentName(clazz.getPackage().getName(), clazz.getName());
      for (int i = 0; i < targetComponents.length; i++) {
        if (component.compareTo(targetComponents[i]) == 0) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public String toString() {
    StringBuilder str = new StringBuilder();
    str.append(getClass().getName());
    str.append('(');
    str.append(activityComponent);
    str.append(", ");
    // The array is appended in its default Object string form, not element by element.
    str.append(targetComponents);
    str.append(")");
    return str.toString();
  }

  /**
   * Loads the class by name with Class.forName and returns null when it cannot be found.
   */
  public Class<?> getTargetClass() {
    try {
      return Class.forName(activityComponent.getClassName());
    } catch (ClassNotFoundException e) {
      return null;
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

}

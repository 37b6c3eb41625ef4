/*
 * Supplies an IHttpService by building an HttpService each time one is requested.
 */
package tv.athena.http.api;

import tv.athena.core.axis.AxisProvider;
import tv.athena.http.HttpService;

public final class IHttpService$$AxisBinder implements AxisProvider<IHttpService> {
  @Override
  public IHttpService buildAxisPoint(Class<IHttpService> cls) {
    // Each call returns a new instance, not a shared one.
    return new HttpService();
  }
}

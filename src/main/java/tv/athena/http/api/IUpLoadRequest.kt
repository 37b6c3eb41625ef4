package tv.athena.http.api

import tv.athena.http.api.callback.IProgressListener

/**
 *
 * Desc: a request whose upload progress can be listened to
 *
 */
interface IUpLoadRequest<T> : IRequest<T> {
    fun setProgressListener(progressListener: IProgressListener): IUpLoadRequest<T>
}

/*
 * Callback contract that receives the Channel a caller wants played.
 */
package pl.cyroza.tv;

import pl.cyroza.tv.core.Channel;

interface PlayAction {
    void play(Channel channel);
}

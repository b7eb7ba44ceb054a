/*
 * Stand-in for JEUS's jeus.util.concurrent.ThreadFactory: Doug Lea's
 * EDU.oswego.cs.dl.util.concurrent.ThreadFactory under the JEUS name.
 */
package jeus.util.concurrent;

public interface ThreadFactory extends EDU.oswego.cs.dl.util.concurrent.ThreadFactory {
}

/*
 * Stand-in for JEUS's jeus.util.concurrent.LinkedQueue: Doug Lea's
 * EDU.oswego.cs.dl.util.concurrent.LinkedQueue under the JEUS name.
 */
package jeus.util.concurrent;

public class LinkedQueue extends EDU.oswego.cs.dl.util.concurrent.LinkedQueue {
}

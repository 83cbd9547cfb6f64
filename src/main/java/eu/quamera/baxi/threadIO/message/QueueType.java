/*
 * Names the five queues that NetsMessageQueueMap creates and hands out.
 */
package eu.quamera.baxi.threadIO.message;

public enum QueueType
{
	DFS_13_CONTROLLER, DFS_13_LOW_LEVEL, HOST, BAXI_CTRL_MSG_REC, BAXI_CTRL
}

/*
 * String codes shared by chat history records: the schema version that ChatFieldCipher puts into
 * every field's aad, plus values for source, role, status and sync state.
 */
package com.telretor.battery.app.driver

object ChatHistoryContract {
  const val SCHEMA_VERSION = "chat-history-v1"

  object Source {
    const val AGENT_X = "agentx"
    const val LOCAL = "local"
  }

  object Role {
    const val USER = "user"
    const val ASSISTANT = "assistant"
    const val TOOL = "tool"
    const val SYSTEM = "system"
  }

  object Status {
    const val QUEUED = "queued"
    const val STREAMING = "streaming"
    const val COMPLETED = "completed"
    const val FAILED = "failed"
    const val CANCELLED = "cancelled"
    const val INTERRUPTED = "interrupted"
    const val DELETED = "deleted"
  }

  object SyncState {
    const val SYNCED = "synced"
    const val PENDING = "pending"
    /**
     * This is the same string as Status.FAILED, so the field holding it decides what it means.
     */
    const val FAILED = "failed"
    const val CONFLICT = "conflict"
    const val LOCAL_ONLY = "localOnly"
  }
}

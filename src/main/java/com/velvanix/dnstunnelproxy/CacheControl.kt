/*
 * Decides whether a DNS question may be cached and what TTL a record gets, from either the
 * question or a whole answer message.
 */
package com.velvanix.dnstunnelproxy

import org.minidns.dnsmessage.DnsMessage
import org.minidns.dnsmessage.Question
import org.minidns.dnsname.DnsName
import org.minidns.record.Record

interface CacheControl {

    suspend fun getTtl(question: Question, record: Record<*>): Long
    suspend fun getTtl(answerMessage: DnsMessage, dnsName: DnsName, type: Record.TYPE, record: Record<*>): Long
    fun shouldCache(question: Question): Boolean


}

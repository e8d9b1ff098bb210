/*
 * Reads a stream into memory under a byte cap and decodes bytes as strict UTF-8. read fails fast
 * on an oversized declared length, copies in 8 KiB chunks and throws ResponseLimitExceeded once
 * the total would pass the limit; utf8 throws instead of substituting bad characters.
 */
package com.pritefen.pos.offline.sync

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

object BoundedResponse {
    const val HARD_LIMIT_BYTES=4*1024*1024
    @Throws(IOException::class)
    fun read(input:InputStream,limit:Int,declaredLength:Long=-1):ByteArray{
        require(limit in 1..HARD_LIMIT_BYTES)
        // The default of -1 means an unknown length and never trips this check.
        if(declaredLength>limit)throw ResponseLimitExceeded()
        val out=ByteArrayOutputStream(minOf(limit,8192));val buffer=ByteArray(8192)
        while(true){
            // Asks for one byte more than the remaining budget so an oversized body is detected.
            val read=input.read(buffer,0,minOf(buffer.size,limit-out.size()+1))
            if(read==-1)break
            // A zero-length read would loop forever, so it counts as a broken stream.
            if(read==0)throw IOException("INVALID_RESPONSE_STREAM")
            if(read>limit-out.size())throw ResponseLimitExceeded()
            out.write(buffer,0,read)
        }
        return out.toByteArray()
    }
    @Throws(CharacterCodingException::class)
    fun utf8(bytes:ByteArray):String=Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes)).toString()
}
